/*
 * Shows a grid of category entries on a timeline row, taking the category id from the row event's
 * "kMenu" transfer info. The constructor configures one CategoryView and prepares an extra add
 * tile, and its click handler opens the add screen. bindData then requests the category's entries
 * and rebuilds the grid on the UI thread. When the profile belongs to the signed-in account, the
 * add tile is appended.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.AddRadioChannelActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class UserKmenuViewHolder extends BaseViewHolder<Event>{

    Long categoryId;
    private Activity activity;
    private Event profileEvent;
    private List<Entry> entryList = new ArrayList<>();
    private LinearLayout kMenuContainer;
    private CategoryView kMenuView;
    private Event addActionEvent;

    public UserKmenuViewHolder(View itemView, Event mEvent, Activity mActivity) {
        super(itemView);

        profileEvent = mEvent;
        // Long.parseLong throws NumberFormatException when the "kMenu" value is missing or not
        // numeric, so the row event must carry a numeric id.
        categoryId = Long.parseLong(profileEvent.getTransferInfo("kMenu"));
        this.mActivity = mActivity;
        kMenuContainer = (LinearLayout) itemView.findViewById(R.id.kMenu_container);
        kMenuView = new CategoryView(this.mActivity);
        kMenuView.getContentView();
        kMenuView.setStyle(2);
        kMenuView.setCount(5);
        kMenuView.getContentView();
        kMenuView.setTitle("");

        // Extra "add" tile shown to the profile owner
        addActionEvent = new Event();
        addActionEvent.StartUp = 10000;
        addActionEvent.DeviceName = this.mActivity.getResources().getString(R.string.all_apps_add);
        addActionEvent.CoverUrl = "https://s3-us-west-2.amazonaws.com/flash.garmeren.com/cover/x.png";

        // The position passed to the handler is ignored; every tap opens the same add screen from
        // the hosting activity.
        kMenuView.setOnClick(new CategoryView.AddEventActionOnClick() {
            @Override
            public void addActionOnClick(int position) {
                AddRadioChannelActivity.goAdd(mActivity);
            }
        });
    }

    @Override
    public void bindData(Event data) {

        // The data argument is not used: each bind requests the same categoryId that was fixed at
        // construction.
        EventProxy.getInstance().command(categoryId, ":@", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // Nothing changes when the activity is gone or the command did not succeed (ret
                // other than 1), so the last grid stays visible.
                if(mActivity==null || this.ret != 1){
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Clearing first keeps repeated binds from piling up duplicate entries in
                        // the shared list.
                        entryList.clear();
                        entryList.addAll(getAll());
                        // Comparing longValue() compares the numbers, where == on two Long objects
                        // would compare references.
                        if(profileEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()){
                            entryList.add(addActionEvent);
                        }
                        // The same content view is added on every bind, and a view can have only
                        // one parent, so it is removed from the container before being added
                        // again.
                        kMenuContainer.removeAllViews();
                        kMenuView.setData(entryList);
                        kMenuContainer.addView(kMenuView.getContentView());
                    }
                });

            }
        });
    }

    @Override
    public void setTileWidth(final int width) {

    }


}
