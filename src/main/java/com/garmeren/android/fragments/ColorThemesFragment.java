/*
 * Shows a vertical list of the colour themes named in the app configuration and, when one is
 * tapped, stores the matching style resource id in preferences and relaunches the app's launch
 * activity. onCreateView builds the RecyclerView and adapter in initView first. Only then does
 * initColorData fill colorBeanList, the same list object handed to the adapter, and call
 * notifyDataSetChanged, so the order of those two calls matters. Each row previews its theme by
 * drawing the theme name in its back colour on its tab fore colour.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.baseadapter.BaseViewHolder;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.events.SwitchLanguageEvent;
import com.garmeren.android.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorThemesFragment extends Fragment {

    private RecyclerView listView;
    private ColorSimpleAdapter adapter;

    /**
     * Backing list for the adapter. initColorData clears and refills it in place rather than
     * replacing it, so the reference given to ColorSimpleAdapter is the one that changes.
     */
    private List<ColorBean> colorBeanList = new ArrayList<>();
    private View contentView;
    /**
     * Host activity, taken in onAttach when the context is an Activity and again from getActivity
     * in onCreate. It is the context for the layout manager, the adapter, the toast and the
     * relaunch intent.
     */
    private Activity mActivity;

    /**
     * One theme row. Only colorThemes, backColor and tabForeColor are filled by initColorData; the
     * other fields stay null in this file.
     */
    public class ColorBean {
        private String colorThemes;
        private String backColor;
        private String backLightColor;
        private String foreColor;
        private String foreLightColor;
        private String splashBackColor;
        private String splashForeColor;
        private String barTintColor;
        private String barForeColor;
        private String barForeLightColor;
        private String tabBackColor;
        private String tabForeColor;
        private String tabForeLightColor;

        public String getColorThemes() {
            return colorThemes;
        }

        public void setColorThemes(String colorThemes) {
            this.colorThemes = colorThemes;
        }

        public String getBackColor() {
            return backColor;
        }

        public void setBackColor(String backColor) {
            this.backColor = backColor;
        }

        public String getBackLightColor() {
            return backLightColor;
        }

        public void setBackLightColor(String backLightColor) {
            this.backLightColor = backLightColor;
        }

        public String getForeColor() {
            return foreColor;
        }

        public void setForeColor(String foreColor) {
            this.foreColor = foreColor;
        }

        public String getForeLightColor() {
            return foreLightColor;
        }

        public void setForeLightColor(String foreLightColor) {
            this.foreLightColor = foreLightColor;
        }

        public String getSplashBackColor() {
            return splashBackColor;
        }

        public void setSplashBackColor(String splashBackColor) {
            this.splashBackColor = splashBackColor;
        }

        public String getSplashForeColor() {
            return splashForeColor;
        }

        public void setSplashForeColor(String splashForeColor) {
            this.splashForeColor = splashForeColor;
        }

        public String getBarTintColor() {
            return barTintColor;
        }

        public void setBarTintColor(String barTintColor) {
            this.barTintColor = barTintColor;
        }

        public String getBarForeColor() {
            return barForeColor;
        }

        public void setBarForeColor(String barForeColor) {
            this.barForeColor = barForeColor;
        }

        public String getBarForeLightColor() {
            return barForeLightColor;
        }

        public void setBarForeLightColor(String barForeLightColor) {
            this.barForeLightColor = barForeLightColor;
        }

        public String getTabBackColor() {
            return tabBackColor;
        }

        public void setTabBackColor(String tabBackColor) {
            this.tabBackColor = tabBackColor;
        }

        public String getTabForeColor() {
            return tabForeColor;
        }

        public void setTabForeColor(String tabForeColor) {
            this.tabForeColor = tabForeColor;
        }

        public String getTabForeLightColor() {
            return tabForeLightColor;
        }

        public void setTabForeLightColor(String tabForeLightColor) {
            this.tabForeLightColor = tabForeLightColor;
        }
    }

    public static ColorThemesFragment getInstance() {
        return new ColorThemesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_color_themes, container, false);

        initView(contentView);
        initColorData();
        return contentView;
    }

    /**
     * 初始化颜色数据
     */
    private void initColorData() {
        // Reads three comma-separated configuration strings and pairs them by index, so entry i of
        // colorThemes, backColor and tabForeColor make up row i. For example, colorThemes
        // "Default,Dark Blue" with backColor "#FFFFFF,#000080" gives two rows. The back and tab
        // fore lists need at least as many entries as the theme list, or get(i) throws
        // IndexOutOfBoundsException.
        String appColors = AppConfiguration.get().colorThemes;
        List<String> colorThemeList = Arrays.asList(appColors.split(","));
        List<String> backColorList = Arrays.asList(AppConfiguration.get().backColor.split(","));
        List<String> tabForeColorList = Arrays.asList(AppConfiguration.get().tabForeColor.split(","));
        // Clearing first keeps a second call from appending duplicate rows.
        this.colorBeanList.clear();
        for (int i = 0; i < colorThemeList.size(); i++) {
            ColorBean colorBean = new ColorBean();
            colorBean.setColorThemes(colorThemeList.get(i));
            colorBean.setBackColor(backColorList.get(i));
            colorBean.setTabForeColor(tabForeColorList.get(i));
            this.colorBeanList.add(colorBean);
        }
        // Needs initView to have run already, since adapter is created there.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * 初始化列表
     *
     * @param contentView
     */
    private void initView(View contentView) {
        listView = (RecyclerView) contentView.findViewById(R.id.recycle_color_theme);
        listView.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter = new ColorSimpleAdapter(mActivity, colorBeanList);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseRcvAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Row 0 maps to the base style "AppTheme". Any other row appends its theme name
                // with every space removed, so "Dark Blue" at position 1 looks up
                // "AppThemeDarkBlue".
                String appStyle = "AppTheme";
                if (position > 0)
                    appStyle += colorBeanList.get(position).getColorThemes().replace(" ", "");
                // Stores the resolved style id under the key "apptheme". When no style has that
                // name, getIdentifier yields 0, and 0 is what gets stored.
                PreferencesUtil.put(getActivity(), "apptheme", getAppStyleId(getActivity(), appStyle));
                PreferencesUtil.setFirst(getActivity(), false);
                Toast.makeText(mActivity, colorBeanList.get(position).getColorThemes(), Toast.LENGTH_SHORT).show();
                // Cached DAO data is dropped and a SwitchLanguageEvent is posted before the
                // relaunch, so these happen while the current screens still exist.
                DaoCore.clearCache();
                EventBus.getBus().post(new SwitchLanguageEvent());
                // Builds the package's launch intent from the base context and adds
                // FLAG_ACTIVITY_CLEAR_TASK before starting it.
                Intent intent = mActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(mActivity.getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Resolves a style resource by name inside the app's own package. Resources.getIdentifier
     * returns 0 when nothing matches, and the result is boxed to Integer for the preference call.
     */
    public Integer getAppStyleId(Context context, String styleName) {
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }


    public class ColorSimpleAdapter extends BaseRcvAdapter<ColorBean> {

        public ColorSimpleAdapter(Context context, List<ColorBean> beans) {
            super(context, R.layout.item_color_theme, beans);
        }

        @Override
        public void convert(BaseViewHolder holder, int position, ColorBean bean) {
            TextView tvColorTheme = (TextView) holder.getView(R.id.tv_color_theme);
            tvColorTheme.setText(bean.getColorThemes());
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise. That includes an entry carrying spaces left by
            // the comma split.
            tvColorTheme.setTextColor(Color.parseColor(bean.getBackColor()));
            tvColorTheme.setBackgroundColor(Color.parseColor(bean.getTabForeColor()));
        }
    }


}
