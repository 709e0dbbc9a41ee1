/*
 * Holds an Activity, a CardView and a chat id. getView returns the stored card. bindData, the
 * countdown, playback and release methods have empty bodies and change nothing.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.support.v7.widget.CardView;

import com.garmeren.android.model.Chat;

public class CardDeforeHolder {
    private Activity mContext;
    private CardView cardView;
    private Long mChatId;

    public CardView getView() {
        return cardView;
    }

    public void bindData(Chat chat) {
    }

    public void initView() {
    }

    public void setTextSize() {
    }

    public void setCountdown(boolean needCountDown, long spec, int textSize) {
    }

    public void start() {
    }

    public void pause() {
    }

    public void release() {

    }

    public void forChat(Chat chat) {
    }
}
