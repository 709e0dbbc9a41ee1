/*
 * Lists Chat users as search results, using one holder type built from the search user item
 * layout. The user list is created on the first setData call, so until then getItemCount reports
 * zero and no row is bound. Each setData call replaces the contents and redraws the list.
 */
package com.garmeren.module.eos.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.SearchUserItemHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int ITEMVIEWTYPE_USER = 0x1;
    private final Activity activity;

    /**
     * Null until the first setData call; after that the same list object is cleared and reused.
     */
    private List<Chat> users;

    public SearchMemberAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        return ITEMVIEWTYPE_USER;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        View view;
        switch (viewType){
            case ITEMVIEWTYPE_USER:
                view = LayoutInflater.from(activity).inflate(R.layout.search_user_item,parent,false);
                viewHolder = new SearchUserItemHolder(view);
                break;
        }
        if (viewHolder != null){
            viewHolder.setActivity(activity);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder,int position) {
        // RecyclerView binds only positions below getItemCount, which is zero while users is null,
        // so users is set here.
        Chat user = users.get(position);
        holder.bindData(user);
    }

    @Override
    public int getItemCount() {
        // users is created lazily in setData
        return users == null ? 0 : users.size();
    }

    public void setData(List<Chat> list){
        if (users == null)
            users = new ArrayList<>();
        users.clear();
        // A null or empty list leaves users cleared, so the view shows no rows.
        if (list != null && list.size() > 0)
            users.addAll(list);
        notifyDataSetChanged();
    }
}
