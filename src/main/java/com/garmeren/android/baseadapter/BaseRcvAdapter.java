/*
 * Generic RecyclerView adapter that holds a caller-supplied list and one item layout, and leaves
 * row filling to subclasses through convert. onCreateViewHolder inflates mLayoutId through
 * BaseViewHolder.get and attaches the click handlers. onBindViewHolder passes the item at that
 * position to convert, while payload binds go to updateItem. The list is kept by reference, so
 * remove and add change the caller's list before sending their notify call.
 */
package com.garmeren.android.baseadapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRcvAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context context;
    protected List<T> mList;
    protected LayoutInflater mLayoutInflater;
    protected int mLayoutId;
    protected boolean isEdit = false;
    protected OnItemClickListener onItemClickListener;
    protected OnItemLongClickListener onLongClickListener;
    protected Fragment fragment;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public BaseRcvAdapter(Context context, int id, List<T> list) {
        mList = list;
        this.context = context;
        mLayoutId = id;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public BaseRcvAdapter(Context context, List<T> list) {
        mList = list;
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public BaseRcvAdapter(Fragment fragment, int id, List<T> list) {
        this.fragment = fragment;
        mList = list;
        mLayoutId = id;
        context = fragment.getActivity();
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before data arrives; with zero
        // items onBindViewHolder is never reached.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Passing null as convertView makes get always inflate a new view from mLayoutId, and
        // listeners are attached once per holder here rather than on every bind.
        final BaseViewHolder holder = BaseViewHolder.get(context, null, parent, mLayoutId);
        setListener(parent, holder, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        T t = mList.get(position);
        convert(holder, position, t);
    }

    public abstract void convert(BaseViewHolder holder, int position, T t);

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> extraDatas) {
        // An empty payload list means a full rebind through convert; a non-empty one, e.g. from
        // notifyItemChanged(3, "progress"), goes to updateItem, which does nothing unless a
        // subclass overrides it.
        if(extraDatas.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            updateItem(holder, position, extraDatas);
        }
    }

    protected void updateItem(BaseViewHolder holder, int position, List<Object> extraDatas) {
    }

    protected boolean isEnabled(int viewType) {
        return true;
    }

    protected void setListener(final ViewGroup parent, final BaseViewHolder holder, int viewType) {
        if (!isEnabled(viewType)) return;

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read when the click happens rather than captured at bind
                    // time, so it follows inserts and removals made after the row was bound.
                    int position = getPosition(holder);
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press is consumed only when a listener is set; returning false otherwise
                // lets the view keep its normal handling.
                if(onLongClickListener != null){
                    int position = getPosition(holder);
                    onLongClickListener.onItemLongClick(view, position);
                    return true;
                }
                return false;
            }
        });
    }

    public void setEdit(boolean edit){
        isEdit = edit;
        // The flag changes nothing on screen by itself; every row is rebound so convert can read
        // isEdit and redraw.
        notifyDataSetChanged();
    }

    public boolean getEdit(){
        return isEdit;
    }

    public void remove(int position){
        // The list is changed before notifyItemRemoved so the item count already matches when
        // RecyclerView asks for it.
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public void add(Integer position,T t){
        mList.add(position, t);
        notifyItemInserted(position);
    }

    public void add(T t){
        mList.add(t);
        notifyDataSetChanged();
    }

    protected int getPosition(BaseViewHolder holder){
        return holder.getAdapterPosition();
    }

    public void setOnItemClickListener(OnItemClickListener onClickListener) {
        onItemClickListener = onClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onClickListener) {
        onLongClickListener = onClickListener;
    }
}
