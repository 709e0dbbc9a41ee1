// Stand-in for Kickflip's FinishBroadcastEvent: posted when a broadcast ends, with its chat if there is one.
package io.kickflip.sdk.event;

import com.garmeren.android.model.Chat;

public class FinishBroadcastEvent {
    public final Chat chat;

    public FinishBroadcastEvent() {
        this(null);
    }

    public FinishBroadcastEvent(Chat chat) {
        this.chat = chat;
    }
}
