/*
 * Shows a list of account name strings, each bound to an AccountItemHolder inflated from
 * eos_user_item; every row uses the one view type.
 */
package com.garmeren.module.eos.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.module.eos.holder.AccountItemHolder;

import java.util.List;

public class EosAccountAdapter extends RecyclerView.Adapter<AccountItemHolder> {

    private static final int ITEMVIEWTYPE_USER = 1;
    private final Activity activity;
    private List<String> users;

    public EosAccountAdapter(final Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public AccountItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        AccountItemHolder itemHolder = null;
        switch (viewType) {
            case EosAccountAdapter.ITEMVIEWTYPE_USER:
                itemHolder = new AccountItemHolder(LayoutInflater.from(activity).inflate(R.layout.eos_user_item, parent, false));
                break;
            default:
                break;
        }
        return itemHolder;
    }

    @Override
    public void onBindViewHolder(final AccountItemHolder holder, final int holdPos) {
        holder.bindData(this.users.get(holdPos));
    }

    @Override
    public int getItemCount() {
        // users is null until setData is called, so the adapter must not be asked for rows before
        // then.
        return this.users.size();
    }

    /**
     * Stores the caller's list itself and does not notify observers; the caller has to refresh the
     * view after changing data.
     */
    public void setData(final List<String> data) {
        this.users = data;
    }

    @Override
    public int getItemViewType(final int position) {
        // The literal 1 equals ITEMVIEWTYPE_USER, the only case for which onCreateViewHolder
        // builds a holder.
        return 1;
    }
}
