/*
 * RecyclerView adapter that shows a list of Comment records, one SatCommentHolder row each,
 * inflated from item_sat_commnet_activity.
 */
package com.garmeren.module.sat;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class SatCommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
	private List<Comment> list;
	private Context context;

	public SatCommentAdapter(List<Comment> list, Context context) {
		// Keeps the caller's list reference, so changes the caller makes show up after the adapter
		// is notified.
		this.list = list;
		this.context = context;
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		BaseViewHolder<Comment> baseViewHolder = new SatCommentHolder(LayoutInflater.from(context).inflate(R.layout.item_sat_commnet_activity, parent, false));
		// The context is cast to Activity, so the adapter must be built with an Activity context.
		// Any other context throws ClassCastException here.
		baseViewHolder.setActivity((Activity) context);
		return baseViewHolder;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position) {
		holder.bindData(list.get(position));
	}

	@Override
	public int getItemCount() {
		// A null list gives zero rows instead of failing.
		if (list == null) {
			return 0;
		}
		return list.size();
	}
}
