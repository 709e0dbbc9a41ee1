/*
 * Builds the whole broadcast overlay in code and keeps it current. initActionInfoView puts the
 * time and viewer row at top right and the inflated button bar at top left, with a comment list a
 * third of the screen tall above the comment bar along the bottom. refreshData filters, sorts and
 * appends polled comments, and refreshTime updates the clock and periodically refetches the chat
 * for its viewer count. Two static callbacks bring gift picks and fetch results back through the
 * fragment's fields, and most view fields exist only after initActionInfoView.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.fragments.helper.BroadcastButtonBarHelper;
import com.garmeren.android.fragments.helper.BroadcastCommentListAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.CommentActionBar;
import com.garmeren.android.view.GiftPopupWindow;
import com.garmeren.android.view.ShortVideoRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Broadcast UI over the video: the button bar (BroadcastButtonBarHelper) and the running time and
 * viewer count on top, the comments at the bottom left and the comment bar. Subclasses may lay out
 * their own view in initActionInfoView.
 */
public class MainBroadcastUIFragment extends AbstractBroadcastUIFragment {
    /**
     * Set in onAttach only when the context is an Activity. initActionInfoView builds every view
     * with it, so the fragment must be attached to an Activity first.
     */
    protected Activity mActivity;
    /**
     * The root that onCreateView returns. initActionInfoView must set it, including in a subclass
     * override, because configView and onCreateView read it afterwards.
     */
    protected View contentView;
    /**
     * Non-null while a gift popup is open. The gift action opens a popup only when this is null,
     * and GiftPopupCallback.onDismiss clears it.
     */
    GiftPopupWindow giftPopupWindow;
    private BroadcastButtonBarHelper buttonBarHelper;

    private BroadcastCommentListAdapter commentAdapter;
    private RecyclerView commentListView;
    private CommentActionBar commentActionBar;
    private TextView viewerCountView;
    private TextView timeView;
    /**
     * The shown viewer count. updateLiveCount adds deltas to it, while upDateLiveCount overwrites
     * it from a fetched chat.
     */
    private int liveCount = 0;

    public static MainBroadcastUIFragment newInstance() {
        return new MainBroadcastUIFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because configView receives the contentView that this call sets.
        initActionInfoView(inflater, container);
        configView(contentView);
        return contentView;
    }

    public void initActionInfoView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(mActivity);
        LinearLayout info = new LinearLayout(mActivity);
        timeView = new TextView(mActivity);
        timeView.setTextColor(Color.WHITE);
        info.addView(timeView);
        viewerCountView = new TextView(mActivity);
        viewerCountView.setTextColor(Color.WHITE);
        viewerCountView.setPadding(24, 0, 0, 0);
        info.addView(viewerCountView);
        // info is root's first child, at index 0, and DanmuBroadcastUIFragment finds it by that
        // index to hide or show it.
        root.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        View buttonBar = inflater.inflate(R.layout.broadcast_button_bar, root, false);
        root.addView(buttonBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        buttonBarHelper = new BroadcastButtonBarHelper(mActivity, buttonBar);
        buttonBarHelper.initView();

        LinearLayout bottom = new LinearLayout(mActivity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        commentListView = new RecyclerView(mActivity);
        commentListView.setLayoutManager(new LinearLayoutManager(mActivity));
        commentAdapter = new BroadcastCommentListAdapter(mActivity);
        commentListView.setAdapter(commentAdapter);
        // The list is a third of the screen height: on a 1920 px tall display it gets 640 px.
        bottom.addView(commentListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 3));
        // The callback dispatches on the action: text, gift, emoji, album or camera. Each branch
        // adds its own guard; for example, the gift branch needs mChat and no open popup.
        commentActionBar = CommentActionBar.factory(mActivity, mEvent, mChat, (action, id, text) -> {
            if (action == CommentActionBar.ACTION_TEXT) {
                commentActionBar.outLayoutChanged(true); // the bar has just closed the keyboard
                // Typed text goes out as comment type 1, with photoid and the text.
                sendComment(1, null, photoid, text, null, null);
            } else if (action == CommentActionBar.ACTION_GIFT && giftPopupWindow == null && mChat != null)
                giftPopupWindow = GiftPopupWindow.show(realActivity, new GiftPopupCallback(MainBroadcastUIFragment.this));
            else if (action == CommentActionBar.ACTION_EMOJI) // batched as type 18 by sendIRCMessage, the emoji's index as ReferenceID
                sendComment(18, (long) id, photoid, id + "", null, null);
            else if (action == CommentActionBar.ACTION_ALBUM) // answered in onActivityResult
                PickPhotoActivity.pickPhotoForBroadcast(mActivity, 1);
            else if (action == CommentActionBar.ACTION_CAMERA && SystemUtil.requestRecordPermission(mActivity))
                ShortVideoRecorder.show(mActivity, (path, duration) -> uploadComment(path));
        });
        // Added after the list, so in the vertical column the bar sits under the comments.
        bottom.addView(commentActionBar.getView());
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        contentView = root;
    }

    /**
     * Does nothing before initActionInfoView has created the bar.
     */
    public void showCommentActionBar(boolean flag) {
        if (commentActionBar != null)
            commentActionBar.setVisible(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the first path of the returned photos array is uploaded, and results that arrive
        // once isDestroy is set are ignored.
        if (requestCode == 25 && resultCode == Activity.RESULT_OK && !isDestroy) // a photo picked from the bar's album
            uploadComment(intent.getStringArrayExtra("photos")[0]);
    }

    @Override
    public void refreshData(Chat chat, List<Comment> cList) {
        // The base class handles the chat first. Both UI updates below go through runOnUiThread,
        // so this method can be called from any thread.
        super.refreshData(chat, cList);
        if (buttonBarHelper != null)
            realActivity.runOnUiThread(() -> buttonBarHelper.bindData(chat));
        if (cList == null || commentAdapter == null)
            return;
        List<Comment> shown = new ArrayList<>(); // appendData drops those already held: each poll brings the chat's comments again
        // Worked case: of three comments with a null Message and types 5, 17 and 18, the 17 and 18
        // stay and the 5 is dropped.
        for (Comment comment : cList)
            if (comment.Message != null || comment.CommentType == 17 || comment.CommentType == 18) // a batched gift or emoji has no Message
                shown.add(comment);
        Collections.sort(shown, (a, b) -> Long.compare(a.CreateTime, b.CreateTime)); // oldest first: a poll answers the newest first
        realActivity.runOnUiThread(() -> {
            commentAdapter.appendData(shown, chat);
            // Scrolls to the last index so the newest comment is in view; with 12 items that is
            // position 11.
            commentListView.scrollToPosition(commentAdapter.getItemCount() - 1);
        });
    }

    @Override
    public void setParams(boolean hasGPS, boolean comment, int filter, int mode) {
        // Calls made before initActionInfoView has built the helper are dropped, not replayed.
        if (buttonBarHelper != null)
            buttonBarHelper.setParams(hasGPS, comment, filter, mode);
    }

    @Override
    public void onDestroy() {
        if (buttonBarHelper != null)
            buttonBarHelper.stopAudio(true);
        super.onDestroy();
    }

    @Override
    public List<Comment> getShownCommentList() {
        // Returns a fresh list on each call, so callers may change it without touching the
        // adapter's own list.
        return new ArrayList<>(commentAdapter.getItems());
    }

    @Override
    public void clearForSwitch() {
        if (commentAdapter != null)
            commentAdapter.clearData();
    }

    @Override
    public void refreshTime(int second, int current) {
        // Example: second = 3725 gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, which
        // shows as 01:02:05.
        if (timeView != null)
            realActivity.runOnUiThread(() -> timeView.setText(String.format("%02d:%02d:%02d", second / 3600, second / 60 % 60, second % 60)));
        // current counts 4-second steps: the viewer count is fetched at every tenth (about every 40 s), past getChat's ten-minute cache
        if (mChat != null && current % 10 == 0)
            ChatProxy.getInstance().getChat(mChat.ID, true, new ViewerCountCallback(this));
    }

    @Override
    public void updateLiveCount(int count) {
        // Clamped at zero: a count of 1 plus a delta of -3 shows 0, not -2.
        liveCount = Math.max(0, liveCount + count);
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewerCountView != null)
                    viewerCountView.setText("" + liveCount);
            }
        });
    }

    public void upDateLiveCount(final Chat chat) {
        if (chat == null || viewerCountView == null)
            return;
        // SubType 21 chats report LiveCount and other chats report ViewerCount; either value
        // replaces any deltas that updateLiveCount added. The text is set directly, so this must
        // run on the main thread, as ViewerCountCallback arranges.
        liveCount = chat.SubType == 21 ? chat.LiveCount : chat.ViewerCount;
        viewerCountView.setText("" + liveCount);
    }

    @Override
    public void afterSendComment(Comment comment) {
        // Sends the new comment through the same filter, sort and append path as a poll. A comment
        // with a null Message and a type other than 17 or 18 is therefore not shown.
        refreshData(mChat, java.util.Collections.singletonList(comment));
    }

    /**
     * Gift picker callback for MainBroadcastUIFragment.
     */
    static class GiftPopupCallback implements GiftPopupWindow.Callback {
        /**
         * The fragment whose sendComment, photoid, mChat and giftPopupWindow these callbacks use.
         */
        final MainBroadcastUIFragment fragment;

        GiftPopupCallback(MainBroadcastUIFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSeleted(Chat chat) {
            // Chats with a positive id are sent as comment type 17 with their cash points; any other
            // choice opens the cash screen for the viewed account.
            if (chat.getId() > 0) {
                fragment.sendComment(17, chat.ID, fragment.photoid, chat.ID + "", null, chat.CashPoints);
            } else {
                // The gift action opens this popup only while mChat is non-null, and the account
                // name lookup here relies on that.
                ContainerActivity.goForCash(fragment.realActivity,
                        fragment.getString(R.string.for_admire) + " " + fragment.mChat.getAccountName());
            }
        }

        @Override
        public void onDismiss() {
            // Clears the fragment's reference so that a new popup can be created later.
            fragment.giftPopupWindow = null;
        }
    }

    /**
     * Chat callback that refreshes the live viewer count with the returned chat.
     */
    static class ViewerCountCallback extends ChatCallback {
        final MainBroadcastUIFragment fragment;

        ViewerCountCallback(MainBroadcastUIFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void callback(final Chat chat, List<Comment> datas) {
            // The callback may arrive off the main thread, so the UI update is posted to the activity.
            fragment.realActivity.runOnUiThread(() -> fragment.upDateLiveCount(chat));
        }
    }
}
