/*
 * Builds its children from a list of entities. Entries marked as the action tab become an image
 * button that calls the OnTapListener, and all others become icon-over-title tab views numbered in
 * order. currentTab indexes only those channel tabs. Every style setter reruns updateTabStyles,
 * which recolors and resizes all tab views from the current fields. A tap on a channel tab selects
 * it and reports onTabSelect, or reports onTabReselect if it is already current. onDraw adds the
 * indicator line under the current tab.
 */
package com.garmeren.android.widget.maintab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom bar of channel tabs with an optional action button among them. Tab positions count only
 * the channel tabs, so they match the order of the channels behind them. A tap on the action
 * button goes to the OnTapListener.
 */
public class MainTabLayout extends LinearLayout {

    public interface OnTapListener {
        void onTap();
    }

    /**
     * tabs and tabViews stay in step: index i in both is the same channel tab, and neither holds
     * the action button.
     */
    private List<CustomTabEntity> tabs = new ArrayList<>();
    private List<View> tabViews = new ArrayList<>();
    private ImageView actionView;
    private int currentTab = 0;

    private OnTabSelectListener listener;
    private OnTapListener tapListener;

    private int iconWidth = 20, iconHeight = 20;
    private float textsize = 10;
    private boolean showText = true;
    private int textSelectColor = Color.WHITE, textUnselectColor = Color.GRAY;
    private int indicatorHeight = 0;
    private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int tipBackgroundColor = Color.RED, tipStrokeColor = Color.WHITE, tipStrokeWidth = 0;
    private boolean tipIsRadiusHalfHeight = false;

    public MainTabLayout(Context context) {
        this(context, null);
    }

    public MainTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Without this, onDraw would not run for the indicator, because layouts skip drawing
        // themselves by default.
        setWillNotDraw(false);
        indicatorPaint.setColor(Color.WHITE);
    }

    public void setTabData(CustomTabEntity actionEntity, List<CustomTabEntity> entities) {
        removeAllViews();
        tabs.clear();
        tabViews.clear();
        actionView = null;
        for (CustomTabEntity entity : entities) {
            // An entity is the action button if it is the passed actionEntity or reports
            // isActionTab. Each match adds its own button, and actionView refers to the last one.
            if (entity == actionEntity || entity.isActionTab()) {
                actionView = new ImageView(getContext());
                actionView.setImageResource(entity.getTabIcon());
                actionView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                actionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tapListener != null) {
                            tapListener.onTap();
                        }
                    }
                });
                addView(actionView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            } else {
                // The position is taken before the entity is added, so it counts only channel
                // tabs. With [A, action, B], A is 0 and B is 1, and the action button has no
                // position.
                final int position = tabs.size();
                tabs.add(entity);
                View tabView = createTabView(entity);
                tabView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Compares against currentTab at tap time. On a new selection the tabs are
                        // restyled before the listener is told, so the listener sees the new
                        // state.
                        if (position == currentTab) {
                            if (listener != null) {
                                listener.onTabReselect(position, tabs.get(position).getTabData());
                            }
                        } else {
                            setCurrentTab(position);
                            if (listener != null) {
                                listener.onTabSelect(position, tabs.get(position).getTabData());
                            }
                        }
                    }
                });
                tabViews.add(tabView);
                addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
        // Keeps an earlier selection that is still in range; otherwise the first tab is selected.
        if (currentTab >= tabs.size()) {
            currentTab = 0;
        }
        updateTabStyles();
    }

    private View createTabView(CustomTabEntity entity) {
        LinearLayout tabView = new LinearLayout(getContext());
        tabView.setOrientation(VERTICAL);
        tabView.setGravity(Gravity.CENTER);
        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(entity.getTabIcon());
        // The icon is the first child and the title the second; updateTabStyles reads them back by
        // these indexes.
        tabView.addView(iconView, new LayoutParams(Util.dip2px(getContext(), iconWidth), Util.dip2px(getContext(), iconHeight)));
        TextView titleView = new TextView(getContext());
        titleView.setText(entity.getTabTitle());
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        tabView.addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tabView;
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabViews.size(); i++) {
            LinearLayout tabView = (LinearLayout) tabViews.get(i);
            // The same color tints both the icon and the title.
            int color = i == currentTab ? textSelectColor : textUnselectColor;
            ImageView iconView = (ImageView) tabView.getChildAt(0);
            // Sizes are applied again on every restyle, so setIconWidth and setIconHeight also
            // reach tab views that already exist.
            iconView.getLayoutParams().width = Util.dip2px(getContext(), iconWidth);
            iconView.getLayoutParams().height = Util.dip2px(getContext(), iconHeight);
            iconView.setColorFilter(color);
            iconView.requestLayout();
            TextView titleView = (TextView) tabView.getChildAt(1);
            titleView.setTextColor(color);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
            titleView.setVisibility(showText ? VISIBLE : GONE);
            tabView.setSelected(i == currentTab);
        }
        invalidate();
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        // Takes any index; one past the tab count leaves every tab unselected and draws no
        // indicator.
        this.currentTab = currentTab;
        updateTabStyles();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void setOnTapListener(OnTapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * Does nothing until setTabData has created the action button.
     */
    public void setActionIcon(int resId) {
        if (actionView != null) {
            actionView.setImageResource(resId);
        }
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        updateTabStyles();
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
        updateTabStyles();
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
        updateTabStyles();
    }

    public void setTextsize(float textsize) {
        this.textsize = textsize;
        updateTabStyles();
    }

    public void setTextSelectColor(int textSelectColor) {
        this.textSelectColor = textSelectColor;
        updateTabStyles();
    }

    public void setTextUnselectColor(int textUnselectColor) {
        this.textUnselectColor = textUnselectColor;
        updateTabStyles();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * Height of the line under the current tab, in dp; 0 draws none.
     */
    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
        invalidate();
    }

    public void setTipBackgroundColor(int tipBackgroundColor) {
        this.tipBackgroundColor = tipBackgroundColor;
    }

    public void setTipIsRadiusHalfHeight(boolean tipIsRadiusHalfHeight) {
        this.tipIsRadiusHalfHeight = tipIsRadiusHalfHeight;
    }

    public void setTipStrokeColor(int tipStrokeColor) {
        this.tipStrokeColor = tipStrokeColor;
    }

    public void setTipStrokeWidth(int tipStrokeWidth) {
        this.tipStrokeWidth = tipStrokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing when the height is 0, when there are no tabs, or when currentTab is out of
        // range.
        if (indicatorHeight <= 0 || currentTab >= tabViews.size()) {
            return;
        }
        View tabView = tabViews.get(currentTab);
        int height = Util.dip2px(getContext(), indicatorHeight);
        // The line spans the current tab from its left edge to its right edge and sits at the
        // bottom of this layout.
        canvas.drawRect(tabView.getLeft(), getHeight() - height, tabView.getRight(), getHeight(), indicatorPaint);
    }
}
