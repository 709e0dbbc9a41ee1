/*
 * Base for profile card adapters that keep three separately managed entry lists, each filled and
 * emptied by its own append and clear methods. mData is what ProfileChatAdapter binds and counts.
 * pageData tracks the loaded page for the paging queries. data is only reachable through its
 * getter, append and clear. The landscape flag set by setType chooses the view type, createAdapter
 * picks the concrete subclass from an event, and subclasses implement popItem to remove the top
 * card.
 */
package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProfileAdapter<T extends Entry, H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<H> {
    private static final String TAG = "BaseProfileAdapter";
    protected List<T> data = new ArrayList<>();
    protected boolean landscape = false;
    protected Activity mActivity;
    protected List<T> mData = new ArrayList<>();
    protected List<T> pageData = new ArrayList<>();
    protected PopItemRemoveCallBack popRemoveListener;

    public BaseProfileAdapter(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Walks pageData from the last entry backwards and returns the first time that is set and
     * positive; times [100, 200, null] give 200, and an empty list or one without a positive time
     * gives 0.
     */
    public Long getLastItemTime() {
        for (int i = 1; i <= pageData.size(); i++) {
            T t = pageData.get(pageData.size() - i);

            if (t.getTime() != null && t.getTime() > 0) {
                return t.getTime();
            }
        }

        return 0L;
    }

    /**
     * Returns the page size plus one, or 0 when nothing is loaded: three entries give 4.
     */
    public int getNextDataPage() {
        int size = pageData.size();

        if (size > 0) {
            return size + 1;
        }

        return 0;
    }

    public List<T> getData() {
        return data;
    }

    @Override
    public int getItemViewType(int position) {
        return landscape ? 0 : 1;
    }

    public void setType(boolean landscape) {
        this.landscape = landscape;
    }

    public void clearMData() {
        mData.clear();
    }

    public void clearPageData() {
        pageData.clear();
    }

    public void clearData() {
        data.clear();
    }

    public void appendMData(List<T> eventList) {
        mData.addAll(eventList);
    }

    public void appendPageData(List<T> eventList) {
        pageData.addAll(eventList);
    }

    public void appendData(List<T> eventList) {
        data.addAll(eventList);
    }

    public abstract void popItem(int swipeOutDirect, PopItemRemoveCallBack listener);

    public List<T> getMData() {
        return mData;
    }

    public List<T> getPageData() {
        return pageData;
    }

    /**
     * Briefcase events get a ProfileEventAdapter; any other event gets a ProfileChatAdapter.
     */
    public static BaseProfileAdapter createAdapter(Event event, Activity activity) {
        if (event.isBriefcase()) {
            return new ProfileEventAdapter(activity);
        } else {
            return new ProfileChatAdapter(activity);
        }
    }

    public interface PopItemRemoveCallBack {
        void popItemRemoved(Entry event, boolean isLast);
    }
}
