/*
 * Shows a two-segment tab bar and reports the chosen segment to a registered callback as a string.
 * The bar is visible only for events that carry "JFY" transfer info and either belong to the
 * current account or to a group the user is found in. initView looks up the tab control by id, so
 * it must run after the child layout exists. setCallback can be called before or after it, because
 * the listener reads the field on each selection. setData decides visibility, and in the group
 * case it decides later.
 */
package com.garmeren.android.view.timeline;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Event;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

public class JfyToggleBar extends LinearLayout {

    private SegmentTabLayout toggleBtn;

    private Event mChannel;

    private Callback mCallback;

    public JfyToggleBar(Context context) {
        super(context);
    }

    public JfyToggleBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public JfyToggleBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the tab control, sets its two labels and selects index 0. If tab_toggle_btn has not
     * been inflated into this bar yet, findViewById returns null and setTabData throws a
     * NullPointerException.
     */
    public void initView(){
        toggleBtn = findViewById(R.id.tab_toggle_btn);
        String[] tabData={"Published","Unpublished"};
        toggleBtn.setTabData(tabData);
        toggleBtn.setCurrentTab(0);
        toggleBtn.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Index 0 sends ":" and any other index sends ":@". With no callback set,
                // selections are ignored.
                if(mCallback!=null){
                    if(position==0){
                        mCallback.callback(":");
                    }else{
                        mCallback.callback(":@");
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

    }

    public void setCallback(Callback callback){
        this.mCallback = callback;
    }

    public void setData(final Event channel){
        this.mChannel = channel;
        if(channel.hasTransferInfo("JFY")) {
            // The account ID is compared by absolute value, so a negated ID that equals the
            // current account still counts as the owner.
            if(Math.abs(channel.AccountID) == AppConfiguration.get().ACCOUNT_ID){
                setVisibility(View.VISIBLE);
            }else if(channel.hasTransferInfo("iGroup")){
                // Group membership is checked asynchronously. post queues the visibility change on
                // this view's message queue; only a ret of 1 shows the bar.
                ActivityHelper.isInGroup(getContext(), Long.parseLong(channel.getTransferInfo("iGroup")), new BaseCallback() {
                    @Override
                    public void callback() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setVisibility(ret==1?View.VISIBLE:View.GONE);
                            }
                        });
                    }
                });
            }else{
                setVisibility(View.GONE);
            }
        }else{
            setVisibility(View.GONE);
        }
    }

    public interface Callback{
        void callback(String v);
    }

}
