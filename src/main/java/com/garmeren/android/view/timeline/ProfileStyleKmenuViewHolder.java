/*
 * Hosts a single CategoryView menu in a timeline row and refills it from a list of entries. The
 * constructor configures the view once. bindData(List) copies the entries, empties the container
 * and re-adds the view's content, while the Event overload does nothing.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.activities.AddRadioChannelActivity;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ProfileStyleKmenuViewHolder extends BaseViewHolder<Event> {
    private List<Entry> mEntryList = new ArrayList<>();
    private Activity activity;


    private LinearLayout kMenuContainer;
    private CategoryView kMenuView;

    public ProfileStyleKmenuViewHolder(View itemView, List<Entry> entrys, Activity activity) {
        super(itemView);
        this.mActivity = activity;
        kMenuContainer = (LinearLayout) itemView.findViewById(R.id.kMenu_container);

        kMenuView = new CategoryView(activity);
        kMenuView.getContentView();
        kMenuView.setStyle(2);
        kMenuView.setCount(5);
        kMenuView.getContentView();
        kMenuView.setTitle("");
        // Whatever position is tapped, the menu opens the add-radio-channel screen.
        kMenuView.setOnClick(new CategoryView.AddEventActionOnClick() {
            @Override
            public void addActionOnClick(int position) {
                AddRadioChannelActivity.goAdd(mActivity);
            }
        });

    }


    public void bindData(List<Entry> entrys) {
        mEntryList.clear();
        mEntryList.addAll(entrys);
        // Clearing the container first detaches the content view from its earlier attachment, so
        // adding the same view again does not fail because it already has a parent.
        kMenuContainer.removeAllViews();
        kMenuView.setData(mEntryList);

        kMenuContainer.addView(kMenuView.getContentView());
    }

    @Override
    public void bindData(Event event) {
    }

    @Override
    public void setTileWidth(int width) {
    }


}
