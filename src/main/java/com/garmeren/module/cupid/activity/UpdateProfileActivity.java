/*
 * Shows a list of options chosen by the "ITEM" extra (1–10) and lets the user tick rows, with the
 * ticked titles collected in info. Tapping the back button finishes at once if nothing is ticked.
 * Otherwise it joins the ticks with commas and saves them as a comment: updateProfile fetches the
 * event's chats and keeps those in the item's group, getCommentList then deletes the old comments
 * for the item's slot, and sendComment posts the new text. A successful send posts
 * RefreshProfileItem and closes the screen; a failed chat lookup or send shows a toast and closes
 * it.
 */
package com.garmeren.module.cupid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.RefreshProfileItem;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.module.cupid.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class UpdateProfileActivity extends DefaultActivity {

    /**
     * Items 1–4 form one group, using chat PhotoID 1 and slot itemId; items 5 and up use chat
     * PhotoID 2 and slot itemId − 4. For example, itemId 6 goes to chat PhotoID 2, slot 2.
     */
    private int itemId;
    private Long eventId;
    /**
     * Option titles shown by ChooseListAdapter; filled only in initInfo.
     */
    private List<String> data;

    private RecyclerView rcyList;

    /**
     * Titles currently ticked, kept in the order they were tapped; whether it is empty decides
     * between saving and simply finishing.
     */
    List<String> info = new ArrayList<>();

    /**
     * Comma-joined copy of info, set just before updateProfile and read later by sendComment.
     */
    private String mData ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        EventBus.getBus().register(this);
        init();
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * 初始化界面和数据
     */
    private void init() {
        // initInfo must fill data before initListener attaches the adapter, which reads data for
        // its item count.
        initInfo();
        initListener();
    }

    private void initListener(){
        rcyList = (RecyclerView) findViewById(R.id.rcy_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyList.setLayoutManager(linearLayoutManager);
        ChooseListAdapter listAdapter = new ChooseListAdapter();
        rcyList.setAdapter(listAdapter);
        actionBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty info reaches listToString, which needs at least one element.
                if (info.size() != 0){
                    mData = listToString(info,',');
                    updateProfile();
                }else {
                    finish();
                }
            }
        });
    }

    /**
     * 将List集合转换成String对象
     */
    public String listToString(List list, char separator) {
        // Appends every element followed by the separator, then cuts the last character: ["a","b"]
        // gives "a,b," and then "a,b". An empty list would call substring(0, -1) and throw
        // StringIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i)).append(separator);
        }
        return sb.toString().substring(0,sb.toString().length()-1);
    }

    /**
     * 更新用户信息
     */
    private void updateProfile() {
        ChatProxy.getInstance().getList(eventId, null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> data) {
                // Every chat in the item's group starts its own getCommentList call; chats from
                // the other group are skipped.
                if (super.ret == 1 && data.size() > 0){
                    for (int i = 0; i < data.size(); i++){
                        if (itemId <= 4){
                            if (data.get(i).PhotoID == 1) {
                                getCommentList(data.get(i).getId());
                            }
                        }else {
                            if (data.get(i).PhotoID == 2) {
                                getCommentList(data.get(i).getId());
                            }
                        }
                    }

                }else {
                    // A failed call or an empty chat list ends the screen with a failure toast,
                    // and nothing is saved.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UpdateProfileActivity.this,getString(R.string.tip_update_failed),Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取当前选项的commentId
     */
    private void getCommentList(final Long chatId) {
        CommentProxy.getInstance().getList(eventId, chatId, 6
                , null, true, 10, 1, new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> data) {
                        // The result is filtered here by PhotoID rather than by the request; a ret
                        // other than 1 sends nothing.
                        if (super.ret == 1) {
                            if (data.size() != 0){
                                for (int i = 0; i < data.size(); i++){
                                    // Comments whose PhotoID matches the item's slot are deleted:
                                    // itemId 3 matches PhotoID 3, and itemId 7 matches PhotoID 3
                                    // in the second group.
                                    if (itemId <= 4){
                                        if (data.get(i).PhotoID == itemId){
                                            // Delete requests go out without waiting for their
                                            // results; sendComment runs right after the loop.
                                            deleteComment(chatId,data.get(i).getId());
                                        }
                                    }else {
                                        if (data.get(i).PhotoID == itemId -4){
                                            deleteComment(chatId,data.get(i).getId());;
                                        }
                                    }
                                }
                                // The new comment is sent whether or not an old one was found.
                                sendComment(chatId);
                            }else {
                                sendComment(chatId);
                            }

                        }
                    }
                });
    }

    /**
     *删除之前评论
     */
    private void deleteComment(Long chatId,Long commentId){
        // The delete result is ignored; its callback does nothing.
        CommentProxy.getInstance().deleteComment(chatId, commentId, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
            }
        });
    }

    private void sendComment(final Long chatId) {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", mData));
        // photoid uses the same slot mapping as the delete filter, so itemId 5 is sent as 1.
        nameValues.add(new NameValue("photoid", itemId > 4 ? itemId - 4 : itemId));
        CommentProxy.getInstance().sendComment(eventId, chatId, 6, 61, nameValues, new CommentCallback() {
            @Override
            public void callback(final Comment data) {
                if (super.ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The event carries the full itemId (1–10), not the slot, together
                            // with the message returned in the saved comment.
                            EventBus.getBus().post(new RefreshProfileItem(itemId,data.Message));
                            finish();
                        }
                    });
                }else{
                    // This toast and finish() run on the UI thread through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UpdateProfileActivity.this, getString(R.string.tip_update_failed), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * 初始化intent传递过来的数据信息
     */
    private void initInfo(){
        Intent intent = getIntent();
        // A missing "ITEM" gives 0, which matches no case below and leaves the list empty.
        itemId = intent.getIntExtra("ITEM",0);
        eventId = intent.getLongExtra("EVENT_ID",0);
        setActionBarTitle(intent.getStringExtra("ITEM_TITLE"));
        if (data == null){
            data = new ArrayList<>();
        }
        data.clear();
        // Each itemId from 1 to 10 picks one DataUtils list; any other value leaves data empty.
        switch (itemId){
            case 1:
                data.addAll(DataUtils.getJobData());
                break;
            case 2:
                data.addAll(DataUtils.getEducationData());
                break;
            case 3:
                data.addAll(DataUtils.getFaceData());
                break;
            case 4:
                data.addAll(DataUtils.getLanguageData());
                break;
            case 5:
                data.addAll(DataUtils.getSportsData());
                break;
            case 6:
                data.addAll(DataUtils.getMusicData());
                break;
            case 7:
                data.addAll(DataUtils.getFoodData());
                break;
            case 8:
                data.addAll(DataUtils.getMoviesData());
                break;
            case 9:
                data.addAll(DataUtils.getAuthorData());
                break;
            case 10:
                data.addAll(DataUtils.getOutgoingData());
                break;
        }
    }

    /**
     * One row per entry in data; tick state comes from info, not from the adapter.
     */
    private class ChooseListAdapter extends RecyclerView.Adapter<ChooseItemHolder> {

        @Override
        public ChooseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_choose_item, parent, false);
            return new ChooseItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position) {
            holder.bindData(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class ChooseItemHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout rlItem;
        private final TextView tvTitle;
        private RadioButton rbnIsChoose;

        ChooseItemHolder(View view) {
            super(view);
            rlItem = (RelativeLayout) view.findViewById(R.id.rl_item);
            rbnIsChoose = (RadioButton) view.findViewById(R.id.rbn_is_choose);
            tvTitle = (TextView) view.findViewById(R.id.tv_work_title);
            rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking is tracked only in the view and in info, not per data position.
                    // bindData restores the tick from info when a holder is reused.
                    if (rbnIsChoose.isChecked()){
                        rbnIsChoose.setChecked(false);
                        // Titles act as the keys in info, so remove drops one equal title, and
                        // rows with the same title would show the same tick.
                        info.remove(tvTitle.getText().toString());
                    }else {
                        rbnIsChoose.setChecked(true);
                        info.add(tvTitle.getText().toString());
                    }
                }
            });
        }

        public void bindData(String stringData) {
            tvTitle.setText(stringData);
            // The tick is recomputed from info on every bind, so a recycled holder does not keep
            // the previous row's tick.
            rbnIsChoose.setChecked(info.contains(stringData));
        }
    }


}
