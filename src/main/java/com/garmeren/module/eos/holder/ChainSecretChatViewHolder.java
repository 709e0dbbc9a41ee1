/*
 * Renders system notice rows such as secret-mode toggles, group join, leave and kick notices, and
 * live session start and end. bindData maps the message Type to a string resource. The join, leave
 * and kick types first clear the text, then fetch a profile asynchronously and fill in the name on
 * the UI thread. The bound Chat is stored as a view tag so each callback can check that the row
 * still shows the same message.
 */
package com.garmeren.module.eos.holder;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;

public class ChainSecretChatViewHolder extends BaseViewHolder<Chat> {

    public TextView textView;
    private final FontTextView timeContentView;

    public ChainSecretChatViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.text_content_view);
        timeContentView = itemView.findViewById(R.id.time_content_view);
    }

    @Override
    public void setTileWidth(int itemWidth) {

    }

    @Override
    public void bindData(final Chat data) {
        // The tag is keyed by the view id; each callback compares against it by identity to detect
        // that the row was rebound.
        textView.setTag(R.id.text_content_view, data);
        if (data.Type == 100) {
            textView.setText(R.string.tip_secret_on);
        } else if (data.Type == 101) {
            textView.setText(R.string.tip_secret_off);
        } else if (data.Type == 104) {
            // The text is only set when the lookup succeeds. Until then, the row shows no text.
            textView.setText("");
            UserProxy.getInstance().getProfile(data.AccountID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(() -> {
                        // A result is applied only when ret is 1, an event came back and the tag
                        // still holds this exact Chat.
                        if (ret == 1 && event != null && textView.getTag(R.id.text_content_view) == data) {
                            textView.setText(mActivity.getString(R.string.tip_joined_group, event.FirstName));
                        }
                    });
                }
            });
        } else if (data.Type == 105) {
            textView.setText("");
            UserProxy.getInstance().getProfile(data.AccountID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(() -> {
                        if (ret == 1 && event != null && textView.getTag(R.id.text_content_view) == data) {
                            textView.setText(mActivity.getString(R.string.tip_left_group, event.FirstName));
                        }
                    });
                }
            });
        } else if (data.Type == 108) {
            textView.setText(R.string.lives);
        }else if (data.Type == 109) {
            textView.setText(R.string.tip_live_end);
        }else if (data.Type == 110) {
            textView.setText(R.string.live_meeting_on);
        }else if (data.Type == 111) {
            textView.setText(R.string.live_meeting_off);
        }else if (data.Type == 112) {
            textView.setText("");
            // For type 112 the Message must hold the kicked account id as decimal text;
            // Long.parseLong throws NumberFormatException otherwise.
            UserProxy.getInstance().getProfile(Long.parseLong(data.Message), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(() -> {
                        if (ret == 1 && event != null && textView.getTag(R.id.text_content_view) == data) {
                            textView.setText(mActivity.getString(R.string.tip_kicked_from_group, event.FirstName));
                        }
                    });
                }
            });
        } else {
            // Any type not listed above, including unknown codes, gets the tip_exprred text.
            textView.setText(R.string.tip_exprred);
        }

        // Only a ModifyTime of -1 shows the time label; CreateTime is in seconds and multiplied by
        // 1000 for the formatter.
        if (data.ModifyTime == -1) {
            timeContentView.setVisibility(View.VISIBLE);
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, data.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }
    }
}
