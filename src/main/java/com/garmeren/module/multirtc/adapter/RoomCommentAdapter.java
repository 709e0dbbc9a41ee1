/*
 * Feeds a RecyclerView with room comments, drawing each Comment as a chat line or as a join/leave
 * notice depending on its Type. notifyCommentSetChanged appends comments and redraws the whole
 * list. getItemViewType maps each Comment to one of two view types, and onCreateViewHolder
 * inflates the matching layout and gives the holder the activity before binding.
 */
package com.garmeren.module.multirtc.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.holder.ItemUserCommentHolder;
import com.garmeren.module.multirtc.holder.ItemUserJoinStateHolder;

import java.util.ArrayList;
import java.util.List;

public class RoomCommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private final Activity mActivity;

    private List<Comment> data;
    private static final int ITEMVIEWTYPE_USER_COMMENT = 1;//评论
    private static final int ITEMVIEWTYPE_USER_JOIN_STATE = 2;//加入房间状态

    public RoomCommentAdapter(Activity activity) {
        this.mActivity = activity;

        if (data == null) {
            data = new ArrayList<>();
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder = null;
        // getItemViewType returns only these two constants, so one case always matches and the
        // holder is set before setActivity is called.
        switch (viewType) {

            case ITEMVIEWTYPE_USER_COMMENT:
                View itemUserComment = LayoutInflater.from(mActivity).inflate(R.layout.twilio_user_comment,
                        parent, false);
                baseViewHolder = new ItemUserCommentHolder(itemUserComment);
                break;

            case ITEMVIEWTYPE_USER_JOIN_STATE:
                View itemUserJoinState = LayoutInflater.from(mActivity).inflate(R.layout.twilio_user_join_state,
                        parent, false);
                baseViewHolder = new ItemUserJoinStateHolder(itemUserJoinState);
                break;
        }
        baseViewHolder.setActivity(mActivity);

        return baseViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only Type 1 counts as chat text; every other Type value, whatever it is, is drawn with
        // the join-state layout.
        if (data.get(position).Type == 1) {//聊天内容
            return ITEMVIEWTYPE_USER_COMMENT;
        }
        return ITEMVIEWTYPE_USER_JOIN_STATE;//显示xxx加入或退出
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindData(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void notifyCommentSetChanged(Comment comment) {
        if (data == null){
            data = new ArrayList<>();
        }
        // New comments go to the end, and notifyDataSetChanged rebinds every row rather than just
        // the added one.
        data.add(comment);
        this.notifyDataSetChanged();
    }

    /**
     * 滑动到最底部
     */
    public void smoothScrollToLastPosition(RecyclerView recyclerView){
        recyclerView.smoothScrollToPosition(data.size());
    }
}
