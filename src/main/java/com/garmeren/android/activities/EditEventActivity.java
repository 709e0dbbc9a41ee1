/*
 * Lets a user edit an existing event's settings and save them to the server. The event id comes in
 * through the launch intent, the event is fetched, and the form is filled from the event's fields
 * and from its parsed key map `exMap`. Sub-screens and list dialogs write each choice into a
 * view's text (the label) and its tag (the value to save). Saving runs upload() first, which sends
 * any newly picked icon or cover image. Once every upload succeeds, submit() rebuilds the key map
 * from the form and posts all fields with `eventApi`.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Screen state is held in view tags: a select view's tag holds the value to save, and a null tag
 * (or "0" for most selectors) means the key is dropped on save. An image view's tag holds a local
 * file path still waiting to be uploaded.
 */
public class EditEventActivity extends DefaultActivity {
    private static final String TAG = "EditEventActivity";
    /**
     * Request codes passed to the picker screens; onActivityResult uses them to route each result
     * to the matching form field.
     */
    private static final int REQUEST_ICON_SELECT = 0;
    private static final int REQUEST_COVER_SELECT = 1;
    private static final int REQUEST_LOCATION_SELECT = 2;
    private static final int REQUEST_JMENU_SELECT = 3;
    private static final int REQUEST_KMENU_SELECT = 4;
    private static final int REQUEST_SPECIAL_ROOM_SELECT = 5;
    private static final int REQUEST_CONTENT_GROUP_SELECT = 6;
    private static final int REQUEST_ADMIN_GROUP_SELECT = 7;

    /**
     * Labels for the autoplay dialog; AUTOPLAY_TIME holds the value saved for each label at the
     * same index.
     */
    private static final String[] AUTOPLAY_TAG = new String[] { "Play to end", "10 seconds", "30 seconds"};
    /**
     * Seconds saved under "autoplay". The "0" at index 0 is never stored, because
     * assembleTransferInfo drops that key when the tag is "0".
     */
    private static final String[] AUTOPLAY_TIME = new String[] { "0", "10", "30"};
    /**
     * Column choices; the picked index itself is saved, so index 0 ("Default") saves as "0" and is
     * dropped, while "2" saves as "2".
     */
    private static final String[] COLUMNS = new String[] { "Default", "1", "2", "3"};
    /**
     * Built in onCreate from string resources, so it cannot be a static constant. KMENUSTYLES and
     * STARTUP are labels, and KMENUSTYLEIDS and STARTUPIDS hold the saved id at the same index.
     */
    private String[] KMENUSTYLES,STARTUP;
    private int[] KMENUSTYLEIDS, STARTUPIDS;
    /**
     * Labels for the style dialog; the style key stores an index into this array, not a value from
     * STYLEIDS.
     */
    private String[] STYLES;
    private int[] STYLEIDS;

    /**
     * Set only by loadEvent; stays null until the fetch succeeds, and the done action and bindData
     * both check it.
     */
    private Event event;
    /**
     * Key/value settings parsed from the event; flag keys map to null. Only the keys
     * assembleTransferInfo handles are changed, so any other keys pass through a save untouched.
     */
    private Map<String, String> exMap;
    private ActionBar actionBar;

    private TextView baseInfoView;
    private EditText titleEditBox;
    private ImageView iconSelectBtn;
    private EditText iconUrlEditBox;
    private ImageView coverSelectBtn;
    private EditText coverUrlEditBox;
    private TextView locationSelectBtn;
    private EditText addressEditBox;
    private EditText phoneEditBox;
    private EditText descriptionEditBox;
    private TextView jmenuSelectBtn;
    private TextView kmenuSelectBtn;
    private EditText kmenuTitleBox;
    private TextView kmenuStyleSelectBtn;
    private CheckBox nocloneCheckBox;
    private CheckBox timelineCheckBox;
    private TextView columnSelectBtn;
    private TextView styleSelectBtn;
    private CheckBox showLatestCheckBox;
    private TextView autoPlaySelectBtn;
    private CheckBox privateCheckBox;
    private CheckBox ihostCheckBox;
    private CheckBox feedCheckBox;
    private CheckBox allRoomsCheckBox;
    private TextView specialRoomSelectBtn;
    private TextView contentGroupSelectBtn;
    private TextView adminGroupSelectBtn;
    private EditText actionUrlEditBox;
    private TextView startUpEditBox;

    /**
     * Shared by upload and submit so that a single progress dialog covers the whole save, from the
     * first upload to the server reply.
     */
    private ProgressDialog progress;
    /**
     * Sends picked images and builds their download URLs; created once per activity in onCreate.
     */
    private TransferMgr transferMgr;
    /**
     * Count of uploads started by the current save; set to 0 at the start of each upload() call
     * and compared with uploadcount in onSuccess.
     */
    int uploadMax = 0;
    int uploadcount = 0;

    /**
     * Builds the option arrays, binds views and click handlers, then starts loading the event.
     * Handlers must be wired before loadEvent, because bindData runs later on the UI thread and
     * only sets values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);

        this.actionBar = getSupportActionBar();

        // Label order matters: the saved style key is a position in this array, so reordering it
        // changes which style old events show.
        STYLES = new String[]{
        getString(R.string.style_default),
        getString(R.string.style_square_snap),
        getString(R.string.style_slim_snap),
        getString(R.string.style_fat_snap),
        getString(R.string.style_circle_event),
        getString(R.string.style_grid_event),
        getString(R.string.style_follow_event),
        getString(R.string.style_admin_event),
        getString(R.string.style_netred_default),
        getString(R.string.style_netred_brief),
        getString(R.string.style_periscope_style),
        getString(R.string.style_yk_profile_one),
        getString(R.string.style_yk_profile_two),
        getString(R.string.style_yk_item_one),
        getString(R.string.style_yk_item_two),
        getString(R.string.style_yk_item_three),
        getString(R.string.style_yk_item_four),
        getString(R.string.style_yk_item_five)};

        STYLEIDS = new int[]{0, 4, 5,2,3,6,8,10,11,12,21,13, 14, 15, 17,18,19};

        // Startup labels, with STARTUPIDS below giving the id saved for each position; both arrays
        // have ten entries.
        STARTUP = new String[]{
                getString(R.string.start_up_item_na),
                getString(R.string.start_up_item_chat),
                getString(R.string.start_up_item_album),
                getString(R.string.start_up_item_map),
                getString(R.string.start_up_item_broadcast),
                getString(R.string.start_up_item_ama),
                getString(R.string.start_up_item_job),
                getString(R.string.start_up_item_forum),
                getString(R.string.start_up_item_market),
                getString(R.string.start_up_item_story)
        };

        STARTUPIDS = new int[]{0,1,2,3,14,16,28,29,30,51};

        // Six labels and six ids in matching order; for example "Button" at index 4 saves id 9.
        KMENUSTYLES = new String[]{"Default", "Square", "Circle", "Slim", "Button", "Without Text"};
        KMENUSTYLEIDS = new int[]{0, 1, 2, 3, 9, 11};

        this.baseInfoView = (TextView)findViewById(R.id.base_info_view);
        this.titleEditBox = (EditText)findViewById(R.id.title_edit_box);
        this.iconSelectBtn = (ImageView)findViewById(R.id.icon_select_btn);
        this.iconUrlEditBox = (EditText)findViewById(R.id.iconurl_edit_box);
        this.coverSelectBtn = (ImageView)findViewById(R.id.cover_select_btn);
        this.coverUrlEditBox = (EditText)findViewById(R.id.coverurl_edit_box);
        this.locationSelectBtn = (TextView)findViewById(R.id.location_select_btn);
        this.addressEditBox = (EditText)findViewById(R.id.address_edit_box);
        this.phoneEditBox = (EditText)findViewById(R.id.phone_edit_box);
        this.descriptionEditBox = (EditText)findViewById(R.id.description_edit_box);
        this.jmenuSelectBtn = (TextView)findViewById(R.id.jmenu_select_btn);
        this.kmenuSelectBtn = (TextView)findViewById(R.id.kmenu_select_btn);
        this.kmenuTitleBox = (EditText)findViewById(R.id.kmenu_title_edit_box);
        this.kmenuStyleSelectBtn = (TextView)findViewById(R.id.kmenu_style_select_btn);
        this.nocloneCheckBox = (CheckBox)findViewById(R.id.noclone_check_box);
        this.timelineCheckBox = (CheckBox)findViewById(R.id.timeline_check_box);
        this.columnSelectBtn = (TextView)findViewById(R.id.column_select_btn);
        this.styleSelectBtn = (TextView)findViewById(R.id.style_select_btn);
        this.showLatestCheckBox = (CheckBox)findViewById(R.id.show_latest_check_box);
        this.autoPlaySelectBtn = (TextView)findViewById(R.id.auto_play_select_btn);
        this.privateCheckBox = (CheckBox)findViewById(R.id.private_check_box);
        this.ihostCheckBox = (CheckBox)findViewById(R.id.ihost_check_box);
        this.feedCheckBox = (CheckBox)findViewById(R.id.feed_check_box);
        this.allRoomsCheckBox = (CheckBox)findViewById(R.id.all_rooms_check_box);
        this.specialRoomSelectBtn = (TextView)findViewById(R.id.special_room_select_btn);
        this.contentGroupSelectBtn = (TextView)findViewById(R.id.content_group_select_btn);
        this.adminGroupSelectBtn = (TextView)findViewById(R.id.admin_group_select_btn);
        this.actionUrlEditBox = (EditText)findViewById(R.id.actionurl_edit_box);
        this.startUpEditBox = (TextView)findViewById(R.id.start_up_edit_box);

        transferMgr = new TransferMgr(this);

        // Icon and cover picks return through onActivityResult with one photo at most (limit 1).
        iconSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickPhotoActivity.pickPhoto(EditEventActivity.this, REQUEST_ICON_SELECT, 1);
            }
        });
        coverSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickPhotoActivity.pickPhoto(EditEventActivity.this, REQUEST_COVER_SELECT, 1);
            }
        });
        locationSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PinMapActivity.pinMap(EditEventActivity.this, REQUEST_LOCATION_SELECT);
            }
        });

        // jmenu and kmenu use the same event picker with different request codes; its "No menu"
        // option label is passed in.
        jmenuSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectEventActivity.pickEvent(EditEventActivity.this, REQUEST_JMENU_SELECT, "No menu");
            }
        });
        kmenuSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectEventActivity.pickEvent(EditEventActivity.this, REQUEST_KMENU_SELECT, "No menu");
            }
        });
        // Shows the kmenu style list; picking sets the label and stores the matching id as a
        // string in the tag.
        kmenuStyleSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(EditEventActivity.this, R.style.GarmerenDialog).setTitle(R.string.select)
                        .setItems(KMENUSTYLES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                kmenuStyleSelectBtn.setText(KMENUSTYLES[which]);
                                // Index 0 ("Default") leaves a null tag so the kmenustyle key is
                                // removed on save; for example picking "Without Text" (index 5)
                                // stores "11".
                                kmenuStyleSelectBtn.setTag(which > 0 ? "" + KMENUSTYLEIDS[which] : null);
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        // The tag becomes the picked index as text; choosing "3" (index 3) stores "3", and
        // "Default" (index 0) stores "0", which drops the key.
        columnSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(EditEventActivity.this, R.style.GarmerenDialog).setTitle(R.string.select)
                        .setItems(COLUMNS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                columnSelectBtn.setText(COLUMNS[which]);
                                columnSelectBtn.setTag("" + which);
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        // The style tag is the index in STYLES, so "0" (the first label) drops the style key on
        // save.
        styleSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(EditEventActivity.this, R.style.GarmerenDialog).setTitle(R.string.select)
                        .setItems(STYLES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                styleSelectBtn.setText(STYLES[which]);
                                styleSelectBtn.setTag("" + which);
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        // Startup is not part of exMap; its tag is sent as a separate "startup" field in submit.
        startUpEditBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(EditEventActivity.this, R.style.GarmerenDialog).setTitle(R.string.select)
                        .setItems(STARTUP, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startUpEditBox.setText(STARTUP[which]);
                                // Stores an Integer, not a String; submit reads it with toString,
                                // so the first entry sends "0".
                                startUpEditBox.setTag(STARTUPIDS[which]);
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        // The label comes from AUTOPLAY_TAG and the tag from AUTOPLAY_TIME; for example "30
        // seconds" stores "30", and "Play to end" stores "0", which drops the key.
        autoPlaySelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(EditEventActivity.this, R.style.GarmerenDialog).setTitle(R.string.select)
                        .setItems(AUTOPLAY_TAG, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                autoPlaySelectBtn.setText(AUTOPLAY_TAG[which]);
                                autoPlaySelectBtn.setTag(AUTOPLAY_TIME[which]);
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        // The three group selectors share one picker; each result updates only the field tied to
        // its request code.
        specialRoomSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectGroupActivity.pickGroup(EditEventActivity.this, REQUEST_SPECIAL_ROOM_SELECT, "No group");
            }
        });
        contentGroupSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectGroupActivity.pickGroup(EditEventActivity.this, REQUEST_CONTENT_GROUP_SELECT, "No group");
            }
        });
        adminGroupSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectGroupActivity.pickGroup(EditEventActivity.this, REQUEST_ADMIN_GROUP_SELECT, "No group");
            }
        });

        // The id comes from goEdit's extra; without it the default 0 is requested.
        Long eventID = getIntent().getLongExtra("eventId", 0);
        loadEvent(eventID);
    }

    /**
     * Fetches the event and, only on success, stores it with its parsed map before binding. On
     * failure nothing happens, so event stays null and the done action does nothing.
     */
    private void loadEvent(final Long eventID) {
        EventProxy.getInstance().getEvent(eventID, new EventCallback() {
            @Override
            public void callback(Event target) {
                // Success means ret is 1 and an event was returned; anything else leaves the form
                // empty.
                if (ret == 1 && target != null) {
                    event = target;
                    exMap = event.parseTransferInfo();
                    // bindData touches views, so it is posted to the UI thread whatever thread the
                    // callback runs on. event and exMap are set first, so they are ready when it
                    // runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindData();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills every form field from event and exMap. Select views get both a display label and a
     * tag, so a later save resends the stored value even if the user never touches that field.
     */
    private void bindData() {
        if (event == null) {
            return;
        }
        // Header shows the event id, for example "BASIC #42".
        this.baseInfoView.setText("BASIC #" + event.ID);
        if (!TextUtils.isEmpty(event.DeviceName)) {
            this.titleEditBox.setText(event.DeviceName);
        }
        if (!TextUtils.isEmpty(event.HostPhotoUrl)) {
            iconUrlEditBox.setText(event.HostPhotoUrl);
            Picasso.with(this)
                .load(TransferMgr.signUrl(event.HostPhotoUrl))
                .resize(iconSelectBtn.getLayoutParams().width,iconSelectBtn.getLayoutParams().height).centerCrop()
                .into(iconSelectBtn);
        }
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            coverUrlEditBox.setText(event.CoverUrl);
            Picasso.with(this)
                    .load(TransferMgr.signUrl(event.CoverUrl))
                    .resize(coverSelectBtn.getLayoutParams().width,coverSelectBtn.getLayoutParams().height).centerCrop()
                    .into(coverSelectBtn);
        }
        // Geocode is shown as "lat,lng,radius"; this same text is what submit sends as "geocode".
        locationSelectBtn.setText(event.Lat + "," + event.Log + "," + event.Radius);
        if(!TextUtils.isEmpty(event.Address)){
            addressEditBox.setText(event.Address);
        }
        if(!TextUtils.isEmpty(event.Phone)){
            phoneEditBox.setText(event.Phone);
        }
        if(!TextUtils.isEmpty(event.Description)){
            descriptionEditBox.setText(event.Description);
        }
        // Sets only the label for a matching id, not the tag, so submit sends "startup" only when
        // the user picks a value on this screen. An id with no match leaves the label unchanged.
        if(!TextUtils.isEmpty(event.StartUp.toString())){
            for(int i=0;i<STARTUPIDS.length;i++){
                if(event.StartUp==STARTUPIDS[i]){
                    startUpEditBox.setText(STARTUP[i]);
                }
            }

        }
        // Menu keys hold an event id and must parse as a long, or parseLong throws. The name comes
        // from the event cache when present; otherwise the raw id is shown.
        if (exMap.containsKey("jmenu")) {
            Long id = Long.parseLong(exMap.get("jmenu"));
            Event target = EventProxy.getInstance().getEventInCache(id);
            if (target != null) {
                jmenuSelectBtn.setText(target.DeviceName);
            } else {
                jmenuSelectBtn.setText(exMap.get("jmenu"));
            }
            // Keeping the id string as the tag makes an untouched menu survive a save.
            jmenuSelectBtn.setTag(exMap.get("jmenu"));
        }
        if (exMap.containsKey("kmenu")) {
            Long id = Long.parseLong(exMap.get("kmenu"));
            Event target = EventProxy.getInstance().getEventInCache(id);
            if (target != null) {
                kmenuSelectBtn.setText(target.DeviceName);
            } else {
                kmenuSelectBtn.setText(exMap.get("kmenu"));
            }
            kmenuSelectBtn.setTag(exMap.get("kmenu"));
        }
        if (exMap.containsKey("kmenutitle")) {
            kmenuTitleBox.setText(exMap.get("kmenutitle"));
        }
        // If no id in KMENUSTYLEIDS matches, the label stays as it was, but the raw value is still
        // kept as the tag below.
        if (exMap.containsKey("kmenustyle")) {
            int styleId = Integer.parseInt(exMap.get("kmenustyle"));
            // the stored value is a style id, not an index into KMENUSTYLES
            for (int i = 0; i < KMENUSTYLEIDS.length; i++) {
                if (KMENUSTYLEIDS[i] == styleId) {
                    kmenuStyleSelectBtn.setText(KMENUSTYLES[i]);
                }
            }
            kmenuStyleSelectBtn.setTag(exMap.get("kmenustyle"));
        }
        // Flag keys are on when present at all, whatever their value.
        nocloneCheckBox.setChecked(exMap.containsKey("noclone"));
        timelineCheckBox.setChecked(exMap.containsKey("timeline"));
        // The stored column value is shown as the label directly; "2" matches the COLUMNS label
        // "2".
        if (exMap.containsKey("column")) {
            columnSelectBtn.setText(exMap.get("column"));
            columnSelectBtn.setTag(exMap.get("column"));
        }
        else {
            // No tag is set here, so a save with this label removes the column key.
            columnSelectBtn.setText("Default");
        }
        // The stored value is an index into STYLES; for example "4" shows STYLES[4].
        if (exMap.containsKey("style")) {
            int index = Integer.parseInt(exMap.get("style"));
            // An index past the end of STYLES shows STYLES[1] as the label, but the tag keeps the
            // stored value, so it is saved back unchanged.
            if (index >= STYLES.length) {
                styleSelectBtn.setText(STYLES[1]);
                styleSelectBtn.setTag(exMap.get("style"));
            } else {
                styleSelectBtn.setText(STYLES[index]);
                styleSelectBtn.setTag(exMap.get("style"));
            }
        }
        showLatestCheckBox.setChecked(exMap.containsKey("latest"));
        // The label shows the raw seconds (for example "10"), not the dialog wording "10 seconds";
        // the tag keeps it for saving.
        if (exMap.containsKey("autoplay")) {
            autoPlaySelectBtn.setText(exMap.get("autoplay"));
            autoPlaySelectBtn.setTag(exMap.get("autoplay"));
        }
        else {
            // Untagged, so saving from this state drops the autoplay key.
            autoPlaySelectBtn.setText("Play to end");
        }
        privateCheckBox.setChecked(exMap.containsKey("private"));
        ihostCheckBox.setChecked(exMap.containsKey("iHost"));
        feedCheckBox.setChecked(exMap.containsKey("global"));
        allRoomsCheckBox.setChecked(exMap.containsKey("iallrooms"));
        // Room and group keys hold ids that must parse as a long. Their labels come from the like
        // cache, with the raw id shown when it misses.
        if (exMap.containsKey("iroom")) {
            Long id = Long.parseLong(exMap.get("iroom"));
            Like like = LikeProxy.getInstance().getLikeInCache(id);
            if (like != null) {
                specialRoomSelectBtn.setText(like.Title);
            } else {
                specialRoomSelectBtn.setText(exMap.get("iroom"));
            }
            specialRoomSelectBtn.setTag(exMap.get("iroom"));
        }
        if (exMap.containsKey("igroup")) {
            Long id = Long.parseLong(exMap.get("igroup"));
            Like like = LikeProxy.getInstance().getLikeInCache(id);
            if (like != null) {
                contentGroupSelectBtn.setText(like.Title);
            } else {
                contentGroupSelectBtn.setText(exMap.get("igroup"));
            }
            contentGroupSelectBtn.setTag(exMap.get("igroup"));
        }
        if (exMap.containsKey("group")) {
            Long id = Long.parseLong(exMap.get("group"));
            Like like = LikeProxy.getInstance().getLikeInCache(id);
            if (like != null) {
                adminGroupSelectBtn.setText(like.Title);
            } else {
                adminGroupSelectBtn.setText(exMap.get("group"));
            }
            adminGroupSelectBtn.setTag(exMap.get("group"));
        }

        // Fields left empty in the event keep the layout's default text, which submit then treats
        // like any other input.
        if(!TextUtils.isEmpty(event.ActionUrl)){
            actionUrlEditBox.setText(event.ActionUrl);
        }
    }

    // Writes the form state into exMap and serializes it as "#key=value " / "#key " tokens.
    private String assembleTransferInfo() {
        // Each form key is either put or removed, so the map always reflects the current form, and
        // building it again gives the same result. That lets a save that failed be retried.
        StringBuffer buffer = new StringBuffer();
        // A tag may be a String from bindData or a Long from onActivityResult; toString gives the
        // same id text either way, and "0" or null removes the key.
        if (jmenuSelectBtn.getTag() != null && !"0".equals(jmenuSelectBtn.getTag().toString())) {
            exMap.put("jmenu", jmenuSelectBtn.getTag().toString());
        } else {
            exMap.remove("jmenu");
        }
        if (kmenuSelectBtn.getTag() != null && !"0".equals(kmenuSelectBtn.getTag().toString())) {
            exMap.put("kmenu", kmenuSelectBtn.getTag().toString());
        } else {
            exMap.remove("kmenu");
        }
        if (!TextUtils.isEmpty(kmenuTitleBox.getText().toString())) {
            exMap.put("kmenutitle", kmenuTitleBox.getText().toString());
        } else {
            exMap.remove("kmenutitle");
        }
        if (kmenuStyleSelectBtn.getTag() != null && !"0".equals(kmenuStyleSelectBtn.getTag().toString())) {
            exMap.put("kmenustyle", kmenuStyleSelectBtn.getTag().toString());
        } else {
            exMap.remove("kmenustyle");
        }
        // Flags are stored with a null value, which the loop below writes as a bare "#key".
        if (nocloneCheckBox.isChecked()) {
            exMap.put("noclone", null);
        } else {
            exMap.remove("noclone");
        }
        if (timelineCheckBox.isChecked()) {
            exMap.put("timeline", null);
        } else {
            exMap.remove("timeline");
        }
        // The column tag is an index as text; "0" (Default) and a null tag both remove the key.
        if (columnSelectBtn.getTag() != null && !"0".equals(columnSelectBtn.getTag().toString())) {
            exMap.put("column", columnSelectBtn.getTag().toString());
        } else {
            exMap.remove("column");
        }
        if (styleSelectBtn.getTag() != null && !"0".equals(styleSelectBtn.getTag().toString())) {
            exMap.put("style", styleSelectBtn.getTag().toString());
        } else {
            exMap.remove("style");
        }
        if (showLatestCheckBox.isChecked()) {
            exMap.put("latest", null);
        } else {
            exMap.remove("latest");
        }
        // "0" means play to end and is stored as no key at all.
        if (autoPlaySelectBtn.getTag() != null && !"0".equals(autoPlaySelectBtn.getTag().toString())) {
            exMap.put("autoplay", autoPlaySelectBtn.getTag().toString());
        } else {
            exMap.remove("autoplay");
        }
        if (privateCheckBox.isChecked()) {
            exMap.put("private", null);
        } else {
            exMap.remove("private");
        }
        if (ihostCheckBox.isChecked()) {
            exMap.put("iHost", null);
        } else {
            exMap.remove("iHost");
        }
        if (feedCheckBox.isChecked()) {
            exMap.put("global", null);
        } else {
            exMap.remove("global");
        }
        if (allRoomsCheckBox.isChecked()) {
            exMap.put("iallrooms", null);
        } else {
            exMap.remove("iallrooms");
        }
        if (specialRoomSelectBtn.getTag() != null && !"0".equals(specialRoomSelectBtn.getTag().toString())) {
            exMap.put("iroom", specialRoomSelectBtn.getTag().toString());
        } else {
            exMap.remove("iroom");
        }
        if (contentGroupSelectBtn.getTag() != null && !"0".equals(contentGroupSelectBtn.getTag().toString())) {
            exMap.put("igroup", contentGroupSelectBtn.getTag().toString());
        } else {
            exMap.remove("igroup");
        }
        if (adminGroupSelectBtn.getTag() != null && !"0".equals(adminGroupSelectBtn.getTag().toString())) {
            exMap.put("group", adminGroupSelectBtn.getTag().toString());
        } else {
            exMap.remove("group");
        }
        // Token order follows the map's iteration order. For example {jmenu=12, noclone=null}
        // becomes "#jmenu=12 #noclone " or the same two tokens the other way round.
        for (String name:exMap.keySet()) {
            String value = exMap.get(name);
            // Null and empty values both count as empty here, so a key with an empty string value
            // is written as a bare flag.
            if (!TextUtils.isEmpty(value)) {
                buffer.append("#" + name + "=" + value);
            } else {
                buffer.append("#" + name);
            }
            // Every token, including the last, is followed by a space, so the result ends with a
            // trailing space whenever the map is not empty.
            buffer.append(" ");
        }
        return buffer.toString();
    }

    /**
     * First step of a save. It uploads each image whose view tag holds a local path, and submit()
     * runs after all of them succeed, or at once if none is pending.
     */
    public void upload() {
        // Reuses a dialog that is already open, so repeated saves do not stack dialogs.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, "Uploading", false, false);
        }

        // One listener serves both uploads; onSuccess tells them apart by comparing the finished
        // file path with each image view's tag.
        TransferUploadListener intf = new TransferUploadListener() {
            @Override
            public void onSuccess(Long index, String filepath, String key) {
                // The local file is deleted once uploaded; the view no longer needs it because its
                // URL box now holds the remote URL.
                File file = new File(filepath);
                if (file.exists()) {
                    file.delete();
                }
                // Counts successes only; a failure never increments it, so submit is not reached
                // in that save.
                uploadcount++;
                String url = transferMgr.getDownloadUrl(key);
                // Clearing the tag marks the image as uploaded, and the URL written into the URL
                // box is what submit sends as "hostphotourl".
                if (iconSelectBtn.getTag() != null && filepath.equals(iconSelectBtn.getTag().toString())) {
                    iconSelectBtn.setTag(null);
                    iconUrlEditBox.setText(url);
                }
                if (coverSelectBtn.getTag() != null && filepath.equals(coverSelectBtn.getTag().toString())) {
                    coverSelectBtn.setTag(null);
                    coverUrlEditBox.setText(url);
                }
                // With both images pending, uploadMax is 2, so only the second success triggers
                // submit.
                if(uploadMax==uploadcount) {
                    submit();
                }
            }

            // A failed upload only closes the dialog. Tags that were not cleared still hold their
            // paths, so pressing done again retries those files.
            @Override
            public void onFailure(Long index) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        };
        // Counters are reset for each save so that counts from an earlier attempt do not trigger
        // submit.
        uploadMax = 0;
        uploadcount = 0;
        if (iconSelectBtn.getTag() != null) {
            uploadMax++;
            File iconFile = new File(iconSelectBtn.getTag().toString());
            String key = "file/"+event.ID+"/"+iconFile.getName();
            transferMgr.upload(key, iconFile.getAbsolutePath(), intf);
        }
        if (coverSelectBtn.getTag() != null) {
            uploadMax++;
            File coverFile = new File(coverSelectBtn.getTag().toString());
            String key = "file/"+event.ID+"/"+coverFile.getName();
            transferMgr.upload(key, coverFile.getAbsolutePath(), intf);
        }
        // No image is pending, so the form is sent right away.
        if(uploadMax==0) {
            submit();
        }
    }

    /**
     * Posts the form to the event API. On success the screen closes; in every case the progress
     * dialog is dismissed when the reply arrives.
     */
    public void submit() {
        // Shows the dialog when submit is reached directly, and keeps the one upload() opened.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, "Uploading", false, false);
        }
        // Must run before the request is built; it updates exMap from the form and returns the
        // text sent as "transferinfo".
        String updateJson = assembleTransferInfo();

        List<NameValue> namePairs = NameValue.list();
        // Title is always sent, even when empty, while the fields below are sent only when they
        // have text.
        namePairs.add(new NameValue("title", titleEditBox.getText().toString()));
        if (!TextUtils.isEmpty(iconUrlEditBox.getText().toString())) {
            namePairs.add(new NameValue("hostphotourl", iconUrlEditBox.getText().toString()));
        }
        if (!TextUtils.isEmpty(coverUrlEditBox.getText().toString())) {
            namePairs.add(new NameValue("coverurl", coverUrlEditBox.getText().toString()));
        }
        if (!TextUtils.isEmpty(locationSelectBtn.getText().toString())) {
            namePairs.add(new NameValue("geocode", locationSelectBtn.getText().toString()));
        }
        if(!TextUtils.isEmpty(addressEditBox.getText().toString())){
            namePairs.add(new NameValue("address", addressEditBox.getText().toString()));
        }
        if(!TextUtils.isEmpty(phoneEditBox.getText().toString())){
            namePairs.add(new NameValue("phone", phoneEditBox.getText().toString()));
        }
        if(!TextUtils.isEmpty(descriptionEditBox.getText().toString())){
            namePairs.add(new NameValue("description", descriptionEditBox.getText().toString()));
        }
        if(!TextUtils.isEmpty(actionUrlEditBox.getText().toString())){
            namePairs.add(new NameValue("actionurl", actionUrlEditBox.getText().toString()));
        }
        // The tag is set only by the startup dialog, so this field is sent only when the user
        // picked a value in this session.
        if(startUpEditBox.getTag()!=null && !TextUtils.isEmpty(startUpEditBox.getTag().toString())){
            namePairs.add(new NameValue("startup", startUpEditBox.getTag().toString()));
        }
        // Always sent, so this replaces the event's whole settings string each time.
        namePairs.add(new NameValue("transferinfo", updateJson));

        // The event id comes from the loaded event, which the done action guarantees is not null.
        EventProxy.getInstance().eventApi(event.ID, namePairs, new EventCallback() {
            @Override
            public void callback(Event target) {
                // Only a ret of 1 with a returned event closes the screen; otherwise the form
                // stays open with its values for another try.
                if (ret == 1 && target != null) {
                    finish();
                }
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * Adds the done action to the action bar from the menu resource.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home closes without saving. Done starts upload() only once the event has loaded, since the
     * save needs event.ID and exMap.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (android.R.id.home == id) {
            finish();
        } else if (R.id.action_done == id && event != null) {
            upload();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes picker results by request code. A cancelled result (not RESULT_OK) changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ICON_SELECT) {
                // Image pickers return paths under "photos"; only the first is used.
                String[] images = data.getStringArrayExtra("photos");
                if (images.length > 0) {
                    String filepath = images[0];
                    // Storing the path in the tag marks this image for upload on the next save;
                    // the preview loads from the local file.
                    iconSelectBtn.setTag(filepath);
                    Picasso.with(this)
                        .load(new File(filepath))
                        .resize(iconSelectBtn.getLayoutParams().width,iconSelectBtn.getLayoutParams().height).centerCrop()
                        .into(iconSelectBtn);
                }
            } else if (requestCode == REQUEST_COVER_SELECT) {
                String[] images = data.getStringArrayExtra("photos");
                if (images.length > 0) {
                    String filepath = images[0];
                    coverSelectBtn.setTag(filepath);
                    Picasso.with(this)
                            .load(new File(filepath))
                            .resize(coverSelectBtn.getLayoutParams().width,coverSelectBtn.getLayoutParams().height).centerCrop()
                            .into(coverSelectBtn);
                }
            } else if (requestCode == REQUEST_LOCATION_SELECT) {
                // Stored as "lat,lng,radius" text, with 0 used for any missing extra, and sent as
                // "geocode" on save.
                locationSelectBtn.setText(
                    data.getDoubleExtra("lat",0) + "," + data.getDoubleExtra("lng",0) + "," + data.getDoubleExtra("radius",0)
                );
            } else if (requestCode == REQUEST_JMENU_SELECT) {
                // Pickers return parallel "ids" and "names" arrays; the first id becomes the tag
                // and the first name the label.
                long[] ids = data.getLongArrayExtra("ids");
                String[] names = data.getStringArrayExtra("names");
                // An empty or missing id list keeps the previous choice.
                if (ids != null && ids.length > 0){
                    jmenuSelectBtn.setText(names[0]);
                    jmenuSelectBtn.setTag(ids[0]);
                }
            } else if (requestCode == REQUEST_KMENU_SELECT) {
                long[] ids = data.getLongArrayExtra("ids");
                String[] names = data.getStringArrayExtra("names");
                if (ids != null && ids.length > 0){
                    kmenuSelectBtn.setText(names[0]);
                    kmenuSelectBtn.setTag(ids[0]);
                }
            } else if (requestCode == REQUEST_SPECIAL_ROOM_SELECT) {
                long[] ids = data.getLongArrayExtra("ids");
                String[] names = data.getStringArrayExtra("names");
                if (ids != null && ids.length > 0){
                    specialRoomSelectBtn.setText(names[0]);
                    specialRoomSelectBtn.setTag(ids[0]);
                }
            } else if (requestCode == REQUEST_CONTENT_GROUP_SELECT) {
                long[] ids = data.getLongArrayExtra("ids");
                String[] names = data.getStringArrayExtra("names");
                if (ids != null && ids.length > 0){
                    contentGroupSelectBtn.setText(names[0]);
                    contentGroupSelectBtn.setTag(ids[0]);
                }
            } else if (requestCode == REQUEST_ADMIN_GROUP_SELECT) {
                long[] ids = data.getLongArrayExtra("ids");
                String[] names = data.getStringArrayExtra("names");
                if (ids != null && ids.length > 0){
                    adminGroupSelectBtn.setText(names[0]);
                    adminGroupSelectBtn.setTag(ids[0]);
                }
            }
        }
    }

    /**
     * Starts this screen for the given event; the id travels as the "eventId" extra that onCreate
     * reads.
     */
    public static void goEdit(Context context, Long eventID) {
        Intent intent = new Intent(context, EditEventActivity.class);
        intent.putExtra("eventId", eventID);
        context.startActivity(intent);
    }
}
