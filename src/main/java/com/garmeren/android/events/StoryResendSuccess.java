/*
 * Wraps one final Chat reference.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class StoryResendSuccess {
    public final Chat chat;


    public StoryResendSuccess(Chat chat){
        this.chat =chat;
    }
}
