/*
 * Plain data holder for one chain message: paired getters and setters over private fields, with no
 * logic or validation, so an instance holds whatever was parsed or set. Under gson's default
 * mapping the field names are the JSON keys, which is why snake_case (account_id, image_url) and
 * camelCase (accountName, fileUrl) sit side by side; renaming a field changes its key. Primitives
 * read 0 or false when a key is absent.
 */
package com.garmeren.android.eos.bean;

/**
 * One chain message (chat, story or push), read from and written to JSON with gson.
 */
public class EosHotNewsBean {
    /**
     * Text id, separate from the numeric account_id.
     */
    private String id;
    /**
     * type, subtype and style are plain ints with no range check; an absent key reads 0.
     */
    private int type;
    private int subtype;
    /**
     * style has a setter and no getter, so it is only written, for example into gson output.
     */
    private int style;
    private long account_id;
    private String accountName;
    /**
     * name has a getter only, so only parsing fills it.
     */
    private String name;
    private String title;
    private String description;
    private String to;
    private String gk;
    private String image_url;
    private String audio_url;
    private String video_url;
    private String link_url;
    private String fileUrl;
    /**
     * A primitive, so a duration of 0 can't be told from a missing one.
     */
    private long duration;
    /**
     * The only boxed number here: it stays null when absent, and unboxing it then throws.
     */
    private Long streamID;
    private String roomId;
    private String hostId;
    /**
     * False unless it is set or present in the JSON.
     */
    private boolean call;
    /**
     * Stored as given; no unit is applied here.
     */
    private long create_time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public long getAccount_id() {
        return account_id;
    }

    public void setAccount_id(long account_id) {
        this.account_id = account_id;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getGk() {
        return gk;
    }

    public void setGk(String gk) {
        this.gk = gk;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * May return null; see the field.
     */
    public Long getStreamID() {
        return streamID;
    }

    public void setStreamID(Long streamID) {
        this.streamID = streamID;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public boolean isCall() {
        return call;
    }

    public void setCall(boolean call) {
        this.call = call;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }
}
