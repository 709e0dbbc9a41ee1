/*
 * Base for the comment input bar shown with a chat, with factory choosing the concrete bar.
 * factory builds a DonateCommentActionBar only when the event is non-null with StartUp 33 and the
 * activity is not an HLSRecorderActivity; every other case gets a NormalCommentActionBar. It calls
 * initView before returning, so callers get a bar whose subclass setup has run. getView and
 * setVisible use contentView, which this class never assigns.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.impl.DonateCommentActionBar;
import com.garmeren.android.view.impl.NormalCommentActionBar;

public abstract class CommentActionBar {
    public static final int ACTION_CAMERA = 0;
    public static final int ACTION_ALBUM = 1;
    public static final int ACTION_GIFT = 2;
    public static final int ACTION_EMOJI = 3;
    public static final int ACTION_TEXT = 4;
    public static final int ACTION_BLANK = 5;
    public static final int ACTION_DONATE = 6;

    protected Activity mActivity;
    protected Event mEvent;
    protected Chat mChat;
    protected ActionCallback mCallback;
    protected View contentView;
    /**
     * Screen height read once at construction for subclasses to use.
     */
    protected int screenHeight = 0;

    public CommentActionBar(Activity activity, Event event, Chat chat, ActionCallback callback) {
        this.mActivity = activity;
        this.mEvent = event;
        this.mChat = chat;
        this.mCallback = callback;
        screenHeight = SystemUtil.getScreenHeight(mActivity);
    }

    public View getView() {
        return contentView;
    }

    public void setVisible(int visibility) {
        // Takes a View visibility constant; throws if contentView is still null.
        this.contentView.setVisibility(visibility);
    }

    public static CommentActionBar factory(Activity activity, Event event, Chat chat, ActionCallback callback) {
        CommentActionBar actionBar;
        if (event != null && event.StartUp == 33) {
            if (activity instanceof HLSRecorderActivity) {
                actionBar = new NormalCommentActionBar(activity, event, chat, callback);
            } else {
                actionBar = new DonateCommentActionBar(activity, event, chat, callback);
            }
        } else {
            actionBar = new NormalCommentActionBar(activity, event, chat, callback);
        }
        actionBar.initView();
        return actionBar;
    }

    public abstract void initView();

    public abstract void outLayoutChanged(boolean isOut);

    public interface ActionCallback {
        void callback(int action, int id, String text);
    }


}
