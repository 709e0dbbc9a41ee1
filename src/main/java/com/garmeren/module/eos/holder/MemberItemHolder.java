/*
 * Binds one member row for choosing chat members: avatar, name, and a checkbox unless isAt is
 * true. The profile is fetched asynchronously and applied on the UI thread only if the row still
 * holds the same chat. Until that happens mProfile is null, so taps do nothing. A tap toggles the
 * checkbox and reports the new state, account id and first name to the click listener. The
 * signed-in user's own row cannot be toggled.
 */
package com.garmeren.module.eos.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;

/**
 * 成员列表
 */

public class MemberItemHolder extends BaseViewHolder<Chat> {

    private final ImageView userIcon;
    private final TextView tvUserName;
    private final CheckBox ckCheck;

    /**
     * Cleared on every bind and set only by a successful lookup for the current chat; the click
     * handler depends on it.
     */
    private Event mProfile;
    private Chat mChat;
    /**
     * When true, the checkbox is hidden and names use the black_black_middle colour.
     */
    private final boolean isAt;

    public MemberItemHolder(View view, final OnRecyclerViewItemClickListener onItemClick, boolean isAt) {
        super(view);
        this.isAt = isAt;

        userIcon = (ImageView) view.findViewById(R.id.user_icon);
        tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        ckCheck = (CheckBox) view.findViewById(R.id.ck_check);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the state after the toggle: tapping an unchecked row
                // reports true.
                if (mChat != null && mProfile != null && !mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    ckCheck.setChecked(!ckCheck.isChecked());
                    onItemClick.click(ckCheck.isChecked(), mProfile.getAccountId(), mProfile.FirstName);
                }
            }
        });
    }

    @Override
    public void bindData(final Chat chat) {
        mChat = chat;
        // Reset so that taps on a recycled row are ignored until this chat's profile arrives.
        mProfile = null;
        if (isAt){
            ckCheck.setVisibility(View.GONE);
            tvUserName.setTextColor(mActivity.getResources().getColor(R.color.black_black_middle));
        } else {
            ckCheck.setVisibility(View.VISIBLE);
        }
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                // mProfile is only assigned on the UI thread once the lookup succeeded and the row
                // still shows the same chat.
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mChat != chat) {
                                return;
                            }
                            mProfile = event;
                            // A non-empty Message is treated as the list of selected account ids.
                            // A row is checked when the id appears as a whole token.
                            if (!TextUtils.isEmpty(mChat.Message)) {
                                // The lookarounds reject ids embedded in longer alphanumeric runs.
                                // With Message "12,345", account 345 matches but 34 does not,
                                // because "34" is followed by "5"; Pattern.quote keeps the id
                                // literal.
                                if (Pattern.compile("(?<![A-Za-z0-9])" + Pattern.quote(String.valueOf(event.getAccountId())) + "(?![A-Za-z0-9])").matcher(mChat.Message).find()) {
                                    ckCheck.setChecked(true);
                                } else {
                                    ckCheck.setChecked(false);
                                }
                            } else {
                                // With no selection list, only the signed-in user's own row starts
                                // checked.
                                if (mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                    ckCheck.setChecked(true);
                                } else {
                                    ckCheck.setChecked(false);
                                }
                            }
                            // The own row shows the "me" string in live_red instead of the first
                            // name.
                            if (mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                tvUserName.setTextColor(mActivity.getResources().getColor(R.color.live_red));
                                tvUserName.setText(mActivity.getString(R.string.me));
                            } else {
                                tvUserName.setText(event.FirstName);
                            }
                            //显示图标
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.FirstName), Util.getBackgroundColor(event.getAccountId()),
                                    userIcon.getLayoutParams().width, userIcon);

                        }
                    });
                }
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }
}
