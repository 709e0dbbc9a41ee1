/*
 * Base fragment that keeps an Entry and two optional view holders. setData stores the item and
 * rebinds whichever holders are set. onCreate records the saved state, the activity and the screen
 * width. likeItem and onActivityResult do nothing here.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.BaseViewHolder;

public class BaseItemFragment  extends Fragment {
    public BaseViewHolder headViewholder;
    public BaseViewHolder actionViewholder;
    public Entry mItem;
    public Activity mActivity;
    public Bundle savedInstanceState;
    public Event mRootChannel;
    /**
     * Set in onCreate to the full screen width of the hosting activity.
     */
    public int tileWidth;

    public BaseItemFragment() {
    }

    public void setRootChannel(Event rootChannel){
        mRootChannel = rootChannel;
    }

    /**
     * The argument bundle stays empty; the item is kept only in a field.
     */
    public static BaseItemFragment newInstance(Entry mItem) {

        BaseItemFragment fragment = new BaseItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = mItem;
        return fragment;
    }

    /**
     * Holders that are still null are skipped, so calling this early only stores the item.
     */
    public void setData(Entry mItem) {
        this.mItem = mItem;
        if (headViewholder!=null) {
            headViewholder.bindData(mItem);
        }

        if(actionViewholder!=null){
            actionViewholder.bindData(mItem);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Reassigns the activity already captured in onAttach, since onAttach runs before
        // onCreate.
        mActivity = getActivity();
        tileWidth = SystemUtil.getScreenWidth(mActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    public void likeItem() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        
    }
}
