/*
 * Builds a comment bar in which a horizontal strip of action tiles scrolls over a single-line text
 * box. The strip opens with a blank item as wide as the text area, so scrolling the strip hides
 * the box and scrolling back reveals it. initView inflates the layout and creates the adapter. It
 * also wires a scroll listener that tracks the strip offset in scrollX and fades the box, and it
 * sends typed text to the callback. The adapter builds its tile list once, based on activity type,
 * event and account, and forwards tile clicks as action codes. Tapping the blank item opens the
 * keyboard and hides the strip; outLayoutChanged shows the strip again.
 */
package com.garmeren.android.view.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.CommentActionBar;

import java.util.ArrayList;
import java.util.List;

public class NormalCommentActionBar extends CommentActionBar {
    private ActionListAdapter listAdapter;
    private RecyclerView listView;
    private EditText textCommentBox;
    /**
     * Horizontal distance the strip has scrolled. It is recomputed on every onScrolled and read
     * when scrolling goes idle.
     */
    private int scrollX;
    /**
     * Width of the leading blank item and the threshold the snap logic compares against. For
     * example, if Util.dip2px returns 114 for 38 on a 1080 px screen, width is 1080 - 5 * 114 =
     * 510.
     */
    private int width;

    public NormalCommentActionBar(Activity activity, Event event, Chat chat, ActionCallback callback) {
        super(activity, event, chat, callback);
    }

    @Override
    public void initView() {
        // Computed before the adapter exists, because onCreateViewHolder sizes the blank item from
        // it.
        width = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 38) * 5;
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.comment_action_bar_normal, null, false);
        textCommentBox = (EditText) contentView.findViewById(R.id.text_comment_box);
        // Text colours are only changed for the "poollive" configuration: dark on portrait, white
        // on landscape. Other configurations keep the layout's colours.
        if("poollive".equals(AppConfiguration.get().APP)){
            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                textCommentBox.setHintTextColor(mActivity.getResources().getColor(R.color.grey));
                textCommentBox.setTextColor(mActivity.getResources().getColor(R.color.black_black_small));
            }else{
                textCommentBox.setHintTextColor(mActivity.getResources().getColor(R.color.white_70));
               textCommentBox.setTextColor(Color.WHITE);
            }

        }
        listView = (RecyclerView) contentView.findViewById(R.id.action_list_view);
        listAdapter = new ActionListAdapter();
        LinearLayoutManager mLayoutMgr = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(mLayoutMgr);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With width 510, an idle scrollX of 200 snaps back to position 0 and fades the
                // box in. A value of 300 fades it out without snapping. Exactly 255, or 510 and
                // above, leaves things unchanged.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // snap back to the input box when less than half of the blank item has been scrolled away
                    if (scrollX < width / 2) {
                        mLayoutMgr.smoothScrollToPosition(listView, null, 0);
                        changeAlpha(0, 1f);
                    } else if (scrollX > width / 2 && scrollX < width) {
                        changeAlpha(1f, 0);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = mLayoutMgr.findFirstVisibleItemPosition();
                View view = mLayoutMgr.findViewByPosition(firstVisibleItem);
                // Example: with first visible item 3, tile width 114 and left -40, scrollX is 510
                // + 2 * 114 + 40 = 778. With item 0 at left -100, it is 100.
                int itemWidth = view.getWidth();
                // the leading blank item is "width" wide, the following tiles share the same width
                scrollX = (firstVisibleItem > 0 ? width : 0) + (firstVisibleItem > 0 ? (firstVisibleItem - 1) : 0) * itemWidth - view.getLeft();
            }
        });
        listView.setAdapter(listAdapter);
        // Single-line mode makes the Enter key raise an editor action instead of inserting a
        // newline, which is what the listener below relies on.
        textCommentBox.setSingleLine();
        textCommentBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Non-empty text hides the keyboard, sends ACTION_TEXT, clears the box and returns
                // true to consume the action. The box is cleared even when there is no callback.
                // Empty text only restores the strip and returns false, so default handling
                // continues.
                if (!TextUtils.isEmpty(v.getText())) {
                    if (mCallback != null){
                        InputMethodManager m = (InputMethodManager) v.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (m.isActive()) {
                            m.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        // The text is read here, before the setText("") below empties it.
                        mCallback.callback(ACTION_TEXT, 0, v.getText().toString());
                    }

                    v.setText("");
                    listView.setVisibility(View.VISIBLE);
                    return true;
                } else {
                    listView.setVisibility(View.VISIBLE);
                    return false;
                }
            }
        });

    }

    @Override
    public void outLayoutChanged(boolean isLayoutChanged) {
        // Undoes the blank-item tap: it drops focus, hides the keyboard and brings back the strip
        // that was set to GONE.
        if (isLayoutChanged){
            textCommentBox.clearFocus();
            ((InputMethodManager)mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textCommentBox.getWindowToken(),0);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * action doubles as the adapter view type and the click dispatch key. index is the emoji
     * position, or -1 for non-emoji tiles.
     */
    private class ActionObject {
        public int action;
        public int resId;
        public int index;

        public ActionObject(int action, int resId, int index) {
            this.action = action;
            this.resId = resId;
            this.index = index;
        }
    }

    /**
     * actionObject is filled in onBindViewHolder, and the click listener reaches this holder
     * through the item view's tag.
     */
    private class ActionTileHolder extends RecyclerView.ViewHolder {
        private ImageView actionIconView;
        private ActionObject actionObject;

        public ActionTileHolder(View itemView) {
            super(itemView);
            actionIconView = (ImageView) itemView.findViewById(R.id.icon_view);
        }
    }

    private class ActionBlankHolder extends RecyclerView.ViewHolder {
        private  View blankView;
        public ActionBlankHolder(View itemView){
            super(itemView);
            blankView =  itemView.findViewById(R.id.action_blank_view);

            // Focuses the box and shows the keyboard, then removes the strip so the box can be
            // typed into. outLayoutChanged or an editor action shows the strip again.
            blankView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textCommentBox.requestFocus();
                    ((InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE))
                            .showSoftInput(textCommentBox, 0);
                    listView.setVisibility(View.GONE);
                }
            });
        }
    }

    private class ActionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ActionObject> actionList;

        public ActionListAdapter() {
            actionList = new ArrayList<>();
            // The blank item is always at position 0, and onBindViewHolder skips binding that
            // position on that basis.
            actionList.add(new ActionObject(ACTION_BLANK, 0, -1));
            if (mActivity instanceof HLSPlayerActivity) {
                // The player activity adds a camera tile when the event lacks the "nvc" transfer
                // info. It adds a gift tile when a positive giftId is configured and the chat's
                // absolute account id differs from the own ACCOUNT_ID.
                if (mEvent != null && !mEvent.hasTransferInfo("nvc")) {
                    actionList.add(new ActionObject(ACTION_CAMERA, R.mipmap.camera, -1));
                }

                if(AppConfiguration.get().giftId!=null &&AppConfiguration.get().giftId>0L) {
                    if(Math.abs(mChat.AccountID.longValue())!=AppConfiguration.get().ACCOUNT_ID.longValue()){
                        actionList.add(new ActionObject(ACTION_GIFT, R.mipmap.gift, -1));
                    }
                }

            }
            // One tile per EMOJI_RES entry; i is carried as the index sent with ACTION_EMOJI.
            for (int i = 0; i < ResConstant.EMOJI_RES.length; i++) {
                int resId = ResConstant.getEmojiRes(i);
                actionList.add(new ActionObject(ACTION_EMOJI, resId, i));
            }
            if (mActivity instanceof HLSPlayerActivity) {
                if (mEvent != null && !mEvent.hasTransferInfo("nvc")) {
                    actionList.add(new ActionObject(ACTION_ALBUM, R.mipmap.album, -1));
                }
            } else {
                if (((HLSRecorderActivity) mActivity).recordMode == 1)
                    actionList.add(new ActionObject(ACTION_ALBUM, R.mipmap.album, -1));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Because the view type is the action code, only ACTION_BLANK gets the blank layout,
            // and every other code shares the tile layout.
            if (viewType == ACTION_BLANK) {
                ActionBlankHolder mHolder = new ActionBlankHolder(LayoutInflater.from(mActivity).inflate(R.layout.action_list_blank, null, false));
                // Forces the blank item to the same width the scroll arithmetic assumes.
                mHolder.blankView.getLayoutParams().width=width;
                return mHolder;
            }
            View view = LayoutInflater.from(mActivity).inflate(R.layout.action_icon_tile, null, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        // The holder comes from the tag set in onBindViewHolder. Any action other
                        // than camera, gift or album is treated as an emoji and passes its index.
                        ActionTileHolder mHolder = (ActionTileHolder) v.getTag();
                        if (mHolder.actionObject.action == ACTION_CAMERA){
                            mCallback.callback(ACTION_CAMERA, 0, null);
                        }else if(mHolder.actionObject.action == ACTION_GIFT) {
                            mCallback.callback(ACTION_GIFT, 0, null);
                        }else if(mHolder.actionObject.action == ACTION_ALBUM) {
                            mCallback.callback(ACTION_ALBUM, 0, null);
                        }else{
                            mCallback.callback(ACTION_EMOJI, mHolder.actionObject.index, null);
                        }
                    }
                }
            });
            return new ActionTileHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Position 0 is the blank item, whose holder is not an ActionTileHolder, so it is left
            // unbound.
            if (position > 0) {
                ActionObject ao = actionList.get(position);
                ActionTileHolder mHolder = (ActionTileHolder) holder;
                mHolder.actionObject = ao;
                mHolder.actionIconView.setImageResource(ao.resId);
                holder.itemView.setTag(mHolder);
            }
        }

        @Override
        public int getItemCount() {
            return actionList.size();
        }

        @Override
        public int getItemViewType(int position) {
            ActionObject ao = actionList.get(position);
            return ao.action;
        }
    }


    /**
     * Fades the text box from alpha s to e over 1000 ms. Fill-after keeps the final alpha once the
     * animation ends.
     */
    private void changeAlpha(float s, float e) {
        AlphaAnimation animation = new AlphaAnimation(s, e);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        textCommentBox.startAnimation(animation);
    }

}
