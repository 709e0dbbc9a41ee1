package com.garmeren.android.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import java.util.List;
import java.util.Random;

/**
 * Handles the list result: when ret is 1, it stores today's day of month and then posts a comment
 * that refers to one chat picked at random from the list.
 */
final class ShareHelperClosure4 extends CommandCallback {
    final Activity activity;

    ShareHelperClosure4(Activity activity1) {
        this.activity = activity1;
    }

    @Override
    public void callback() {
        super.callback();
        if (ret == 1 && activity != null) {
            // The list and the activity are captured in finals so that the lambda can use them on
            // the UI thread.
            final List all = getAll();
            final Activity activity2 = activity;
            activity2.runOnUiThread(() -> {
                if (all != null && all.size() > 0) {
                    ShareHelper.sharedPreferences = activity2.getSharedPreferences(AppConfiguration.get().APP + "date", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = ShareHelper.sharedPreferences.edit();
                    // The day is saved before the comment is sent, so a failed send still counts
                    // as done for today.
                    editor.putInt("dayOfMonth", ShareHelper.dayOfMonth);
                    editor.commit();
                    // The list is non-empty, so nextInt(size) returns a valid index.
                    Chat chat = (Chat) all.get(new Random(System.currentTimeMillis()).nextInt(all.size()));
                    if (chat != null) {
                        // 以随机选中的内容为引用发送评论
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("referenceid", chat.ID));
                        CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 23, params
                                , new ShareHelperCommentCallback(this, activity2, chat));
                    }
                }
            });
        }
    }
}
