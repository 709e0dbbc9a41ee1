/*
 * Binds a Comment entry to a chat row. The message text is set at once. The author's face arrives
 * later: the holder fetches the profile for the comment's AccountID and posts the result back to
 * the UI thread.
 */
package com.garmeren.module.multirtc.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemUserCommentHolder extends BaseViewHolder {
    private final TextView tvMessage;
    private final ImageView userIconView;

    public ItemUserCommentHolder(View view) {
        super(view);
        userIconView = view.findViewById(R.id.user_icon);
        tvMessage = view.findViewById(R.id.tv_message);
    }

    @Override
    public void bindData(final Entry entry) {
        // The adapter must pass a Comment here; any other Entry type makes this cast throw
        // ClassCastException.
        final Comment comment = (Comment) entry;
        tvMessage.setText(comment.Message);
        UserProxy.getInstance().getProfile(comment.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The profile callback may not run on the main thread, so the image view is only
                // touched inside runOnUiThread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a ret of 1 loads the face; otherwise the icon is left as it was.
                        // The size comes from the layout params width, so it is known even before
                        // the view has been measured.
                        if (ret == 1) {
                            FaceLoader.load(userIconView.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), userIconView.getLayoutParams().width, userIconView);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setTileWidth(int w) {

    }
}
