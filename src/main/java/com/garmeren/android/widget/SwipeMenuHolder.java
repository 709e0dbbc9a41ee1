/*
 * Ties a RecyclerView row to a SwipeMenuLayout. createHolder wraps the row's content next to a
 * menu panel, and subclasses fill that panel with buttons through addMenuItem and receive their
 * clicks through onMenuItemClicked.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class SwipeMenuHolder extends RecyclerView.ViewHolder {

    protected SwipeMenuLayout itemLayout;

    public SwipeMenuHolder(View view) {
        super(view);

        // The item view must be a SwipeMenuLayout like the one createHolder returns; any other
        // view fails this cast.
        itemLayout = ((SwipeMenuLayout) view);
    }

    public void clearMenuItem() {
        // Call this before adding items when a row is rebound, otherwise the buttons pile up.
        itemLayout.getMenuContainer().removeAllViews();
    }

    public void addMenuItem(Context context, String text, int bgColor, int index) {
        Button button = new Button(context);
        button.setTextColor(0xFFFFFFFF);
        button.setText(text);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(50, 0, 50, 0);
        button.setBackgroundColor(bgColor);
        // The tag carries index back to the click handler, so the same listener code serves every
        // button.
        button.setTag(index);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuItemClicked((Integer) view.getTag());
            }
        });

        // Full row height, with a width that fits the text and its 50 px side padding.
        itemLayout.getMenuContainer().addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public abstract void onMenuItemClicked(int index);

    public static SwipeMenuLayout createHolder(Context context, View contentView) {
        SwipeMenuLayout layout = new SwipeMenuLayout(context);
        RelativeLayout contentPanel = new RelativeLayout(context);
        // The content panel is added first and the menu panel second, and both are also registered
        // with the layout below.
        layout.addView(contentPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout menuPanel = new LinearLayout(context);
        layout.addView(menuPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contentPanel.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        layout.setContentContainer(contentPanel);
        layout.setMenuContainer(menuPanel);

        return layout;
    }
}
