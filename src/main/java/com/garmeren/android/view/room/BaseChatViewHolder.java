/*
 * Holds the behaviour shared by chat tiles in a RecyclerView list driven by ChatListAdapter.
 * bindData fills the common views and remembers the chat that every click handler acts on. A plain
 * tap calls the subclass's executeClick, but in select mode it flips the check and the adapter's
 * selectedMap instead. Subclasses choose in configClick which views get itemClickListener and this
 * long-click handler. In getExtraAction they choose which options the long-press dialog lists, and
 * doAction runs the option picked.
 */
package com.garmeren.android.view.room;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

/**
 * Base of the chat room tiles. It binds the parts every tile shares (time, failed mark, go button
 * and select box) and turns taps into executeClick, or into a selection toggle in select mode. A
 * long press offers the actions from getExtraAction: 0 copy, 1 edit, 6 detail, 7 recognize.
 */
public abstract class BaseChatViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
    protected static final int ACTION_COPY = 0;
    protected static final int ACTION_EDIT = 1;
    protected static final int ACTION_DETAIL = 6;
    protected static final int ACTION_RECOGNIZE = 7;

    /**
     * Whether the tile shows the user's own item; it is stored for subclasses.
     */
    protected boolean myTile;
    protected Chat chat;
    protected FragmentActivity mActivity;
    protected ChatListAdapter adapter;

    public View goItemBtn;
    public TextView timeView;
    public View failedView;
    public CheckBox checkBox;

    /**
     * A shared listener that subclasses attach in configClick, so every clickable part of a tile
     * follows the same select-mode rule.
     */
    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter != null && adapter.getMode() == ChatListAdapter.MODE_SELECT) {
                setChecked(!checkBox.isChecked());
            } else if (chat != null) {
                executeClick();
            }
        }
    };

    public BaseChatViewHolder(View itemView, boolean myTile) {
        super(itemView);
        this.myTile = myTile;
        // mActivity stays null when the context is not a FragmentActivity, until setActivity
        // supplies one; until then the long-press dialog is not shown.
        if (itemView.getContext() instanceof FragmentActivity) {
            mActivity = (FragmentActivity) itemView.getContext();
        }
        // The layout must contain the go_view and selected_box ids, because goItemBtn and checkBox
        // get listeners right away and a null would throw.
        goItemBtn = itemView.findViewById(R.id.go_view);
        timeView = (TextView) itemView.findViewById(R.id.time_content_view);
        failedView = itemView.findViewById(R.id.iv_failed_state);
        checkBox = (CheckBox) itemView.findViewById(R.id.selected_box);
        goItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    ActivityHelper.goItem(mActivity, null, chat);
                }
            }
        });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already flipped its own state when this runs, so passing isChecked
                // only brings selectedMap in line with it.
                setChecked(checkBox.isChecked());
            }
        });
    }

    public void setAdapter(ChatListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setActivity(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Replaces the click listener of the whole itemView; the listeners set in configClick stay as
     * they are.
     */
    public void setExClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    public void bindData(Chat chat) {
        this.chat = chat;
        if (timeView != null) {
            // timeView and failedView are optional in a layout, and the null checks let tiles
            // without them bind.
            timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), chat.ModifyTime));
        }
        // State 2 marks an item whose sending failed; 1 is still sending.
        if (failedView != null) {
            failedView.setVisibility(chat.state == 2 ? View.VISIBLE : View.GONE);
        }
    }

    public void setCheckVisible(boolean visible) {
        checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the check and records it in the adapter's selection, keyed by chat ID.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        // Without an adapter or a bound chat only the box changes, and nothing is recorded.
        if (adapter == null || chat == null) {
            return;
        }
        if (checked) {
            // Keyed by ID, so checking the same chat twice keeps one entry, and unchecking removes
            // it whichever tile shows it.
            adapter.selectedMap.put(chat.ID, chat);
        } else {
            adapter.selectedMap.remove(chat.ID);
        }
    }

    protected abstract void configClick();

    protected abstract void executeClick();

    protected abstract List<NameValue> getExtraAction();

    @Override
    public boolean onLongClick(View v) {
        // Returning false in select mode, or before a chat is bound, leaves the long press
        // unhandled, so no dialog appears.
        if (chat == null || (adapter != null && adapter.getMode() == ChatListAdapter.MODE_SELECT)) {
            return false;
        }
        List<NameValue> actions = getExtraAction();
        if (actions == null || actions.isEmpty() || mActivity == null) {
            return false;
        }
        OptionListDialog.show(mActivity, actions, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int option) {
                // The option number from the dialog is matched against the ACTION_ constants; a
                // value that matches none does nothing.
                doAction(option);
            }
        });
        return true;
    }

    private void doAction(int action) {
        switch (action) {
            case ACTION_COPY:
                SystemUtil.copy2Clipboard(mActivity, R.string.copied, chat.Message);
                break;
            case ACTION_EDIT:
                EditChatActivity.goActivity(mActivity, chat.ID);
                break;
            case ACTION_DETAIL:
                ActivityHelper.goItem(mActivity, null, chat);
                break;
            case ACTION_RECOGNIZE:
                if (!TextUtils.isEmpty(chat.FileUrl)) {
                    String audioUrl = Util.isInteger(chat.FileUrl) ? chat.AudioUrl : chat.FileUrl.startsWith("http") ? TransferMgr.signUrl(chat.FileUrl) : chat.FileUrl;
                    // Recognition runs in VoicePlayService, which is started with the URL and the
                    // recognize action.
                    Intent intent = new Intent(mActivity, VoicePlayService.class);
                    intent.putExtra("url", audioUrl);
                    intent.putExtra("action", VoicePlayService.ACTION_RECOGNIZE);
                    mActivity.startService(intent);
                }
                break;
        }
    }

    /**
     * Shows the text alone on a full screen page; a tap closes it.
     */
    protected void showTextFullScreen(String text) {
        // A full-screen dialog on the tile's activity. The scroll view with fillViewport lets long
        // text scroll while short text stays centred on the whole screen.
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ScrollView scrollView = new ScrollView(mActivity);
        TextView textView = new TextView(mActivity);
        // 20 dp of padding on every side, converted to pixels for this screen.
        int padding = Util.dip2px(mActivity, 20);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(24);
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        scrollView.setFillViewport(true);
        scrollView.addView(textView);
        dialog.setContentView(scrollView);
        dialog.show();
    }
}
