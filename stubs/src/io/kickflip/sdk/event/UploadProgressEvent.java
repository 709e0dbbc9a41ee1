// Stand-in for Kickflip's UploadProgressEvent: the upload progress text of a recorded chat (null when done).
package io.kickflip.sdk.event;

import com.garmeren.android.model.Chat;

public class UploadProgressEvent {
    public final Chat chat;
    public final String progress;

    public UploadProgressEvent(Chat chat, String progress) {
        this.chat = chat;
        this.progress = progress;
    }
}
