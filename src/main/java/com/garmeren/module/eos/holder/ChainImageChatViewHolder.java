/*
 * Binds one chat message, whose text is JSON for an EosHotNewsBean, to a bubble showing the
 * sender's avatar and name, the time, failure and lock marks, and a selection box. bindData must
 * run before any listener fires, because every listener reads mData. It parses the message, lets
 * bindContent fill the content view, then fetches the sender's profile asynchronously and applies
 * it only if the holder still shows that message. Outside selection mode, a tap on contentView()
 * calls openContent and a long press opens the options dialog; in selection mode, a tap on the row
 * toggles the box and reports it through OnItemClickListener.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.AtMemberEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Chat bubble with a picture. A tap on the picture opens the first of its images, a long press
 * offers recall, forward and multi-select. Subclasses show other content through bindContent and
 * openContent.
 */
public class ChainImageChatViewHolder extends BaseViewHolder<Chat> {
    /**
     * Action ids are stored in the option list and compared again when an option is chosen, so
     * they must stay distinct.
     */
    private static final int ACTION_RECALL = 1;
    private static final int ACTION_FORWARD = 3;
    private static final int ACTION_SELECT = 10;

    protected final ImageView imageView;
    protected final TextView textContentView;
    private final ImageView ivUserIcon;
    private final TextView tvUserName;
    private final TextView timeContentView;
    private final CheckBox selectedBox;
    private final ImageView ivFailedState;
    private final ImageView ivLockState;
    /**
     * Parsed form of the bound message, or null when its text is not JSON; content taps and
     * openContent depend on it being set.
     */
    protected EosHotNewsBean eosHotNewsBean;
    /**
     * Sender profile from the last profile answer applied to this holder; while it is null, a long
     * press on the avatar does nothing.
     */
    private Event mProfile;
    /**
     * Message currently bound; bindData writes it, and every listener and the stale-answer check
     * read it.
     */
    private Chat mData;

    public ChainImageChatViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image_content_view);
        textContentView = (TextView) itemView.findViewById(R.id.text_content_view);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.iv_user_icon);
        tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
        timeContentView = (TextView) itemView.findViewById(R.id.time_content_view);
        selectedBox = (CheckBox) itemView.findViewById(R.id.selected_box);
        ivFailedState = (ImageView) itemView.findViewById(R.id.iv_failed_state);
        ivLockState = (ImageView) itemView.findViewById(R.id.iv_lock_state);
        // Writes the box state into the message itself, so the selection survives the row being
        // recycled and rebound.
        selectedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mData.setChcked(b);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside selection mode a plain tap on the row does nothing; the content and the
                // avatar handle their own taps.
                if (mData.getSelect()) {
                    selectedBox.setChecked(!selectedBox.isChecked());
                    onItemClickListener.onItemSelect(false, selectedBox.isChecked(), mData);
                }
            }
        });
        // contentView() is called here, during this constructor, so an override must not return a
        // field of its subclass, which is still unset at this point.
        contentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null bean means the message text was not JSON, so there is nothing to open.
                if (!mData.getSelect() && eosHotNewsBean != null) {
                    openContent();
                }
            }
        });
        contentView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mData.getSelect()) {
                    showOptions(onItemClickListener);
                }
                // Returning true consumes the long press in every case, so no plain click follows
                // it.
                return true;
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mData.getSelect()) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A mention is posted only for another member, and only once that member's profile
                // has arrived; it carries FirstName and the account id.
                if (!mData.getSelect() && mProfile != null && !mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    EventBus.getBus().post(new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId()));
                }
                return true;
            }
        });
    }

    /**
     * The view that shows the message content and takes its taps.
     */
    protected View contentView() {
        return imageView;
    }

    protected void bindContent(EosHotNewsBean bean) {
        // Only the first url is loaded; it is signed, scaled to the image view's layout size and
        // centre-cropped.
        if (!TextUtils.isEmpty(bean.getImage_url())) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(firstUrl(bean.getImage_url())))
                    .resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                    .centerCrop().into(imageView);
        }
    }

    protected void openContent() {
        if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
            // Opens the same signed first url that bindContent shows.
            ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(firstUrl(eosHotNewsBean.getImage_url())));
        }
    }

    /**
     * The first of comma-separated urls: "a.jpg,b.jpg" gives "a.jpg".
     */
    private static String firstUrl(String urls) {
        // A string without a comma comes back whole; callers check for an empty string before
        // calling this.
        return urls.split(",")[0];
    }

    /**
     * The sender may recall a message for five minutes (CreateTime is in seconds), the room owner
     * at any time.
     */
    private void showOptions(final OnItemClickListener onItemClickListener) {
        List<NameValue> options = NameValue.list();
        // Room settings are stored as JSON of GroupChatItem.ResultBean under the message's
        // tag_Action key; an empty string means none are stored.
        String groupItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(mData.tag_Action, "");
        // Age of the message in seconds: the current time in milliseconds is divided down to
        // seconds before CreateTime is subtracted.
        long time = System.currentTimeMillis() / 1000 - mData.CreateTime;
        // && binds tighter than ||, so this reads: (own message and age at most 300 s) or (room
        // settings stored and their owner is the current account). For example, an own message
        // sent 200 s ago qualifies, while at 400 s only the room owner sees recall.
        if (mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && time <= 5 * 60
                || !TextUtils.isEmpty(groupItem) && String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                .equals(new Gson().fromJson(groupItem, GroupChatItem.ResultBean.class).getOwner())) {
            options.add(new NameValue(mActivity.getString(R.string.recall), ACTION_RECALL));
        }
        // Forward is offered only when a profile group chat id is configured.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
            options.add(new NameValue(mActivity.getString(R.string.forward), ACTION_FORWARD));
        }
        options.add(new NameValue(mActivity.getString(R.string.select_more), ACTION_SELECT));
        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int idx) {
                // idx is compared with the action ids placed in the NameValues above.
                if (idx == ACTION_RECALL) {
                    onItemClickListener.onItemDelect(mData);
                } else if (idx == ACTION_FORWARD) {
                    ContainerActivity.goForward(mActivity, mData, 65);
                } else if (idx == ACTION_SELECT) {
                    // Checking the box fires the box listener, which marks the message, before the
                    // item listener is told. The menu path passes true as the first argument,
                    // while a row tap in selection mode passes false.
                    selectedBox.setChecked(true);
                    onItemClickListener.onItemSelect(true, true, mData);
                }
            }
        });
    }

    /**
     * Type 99 marks a locked message, which cannot be selected. A failed send is remembered under
     * the message's CreateTime; ModifyTime -1 asks for the time to be shown.
     */
    @Override
    public void bindData(Chat data) {
        // mData is replaced first so that setChecked below, which fires the box listener, writes
        // into the new message and not the one shown before.
        mData = data;
        if (mData.getSelect() && mData.Type != 99) {
            selectedBox.setVisibility(View.VISIBLE);
            selectedBox.setChecked(mData.getChcked());
        } else {
            selectedBox.setVisibility(View.GONE);
        }
        // A non-empty entry in the error_message preferences, keyed by this message's CreateTime,
        // shows the failure mark.
        String error = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE).getString(mData.CreateTime + "", "");
        ivFailedState.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
        if (mData.ModifyTime == -1) {
            timeContentView.setVisibility(View.VISIBLE);
            // CreateTime is in seconds, so it is multiplied by 1000 for the date helper.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, mData.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }
        ivLockState.setVisibility(mData.Type == 99 ? View.VISIBLE : View.GONE);
        // Cleared before parsing so that a recycled holder never keeps the previous message's bean
        // when the new text is not JSON.
        eosHotNewsBean = null;
        if (ChainUtil.isJson(mData.Message)) {
            eosHotNewsBean = new Gson().fromJson(mData.Message, EosHotNewsBean.class);
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getDescription());
            } else {
                textContentView.setVisibility(View.GONE);
            }
            bindContent(eosHotNewsBean);
        }
        // Hidden until the profile answer arrives, and then shown only for other members'
        // messages.
        tvUserName.setVisibility(View.GONE);
        // Captured so the answer can tell whether the holder was rebound in the meantime; identity
        // is compared, not equality.
        final Chat bound = mData;
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Only an answer with ret 1 and a non-null profile updates the row.
                if (ret == 1 && event != null) {
                    // View updates are posted to the activity's main thread because the answer may
                    // arrive on another thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A late answer for a message this holder no longer shows is dropped.
                            if (bound != mData) {
                                return;
                            }
                            mProfile = event;
                            if (!AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
                                tvUserName.setVisibility(View.VISIBLE);
                                tvUserName.setText(event.FirstName);
                            }
                            // The avatar is keyed by account id, with a short name taken from the
                            // account name, a colour derived from the id, and a size equal to the
                            // icon's layout width.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""),
                                    Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }
}
