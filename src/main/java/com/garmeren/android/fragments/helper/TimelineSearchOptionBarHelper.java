/*
 * Builds a search filter bar from an event's transfer info and turns the user's choices into a
 * search request. setEvent reads the sField_N, dField_N and sOrder entries into filter configs and
 * shows or hides the bar. Each filter change, and the automatic first choice from
 * setCurrentSearchOption, goes through handleQuery. handleQuery joins the choices into a condition
 * string, merges it with the event's action URL through EventProxy, and passes the result to the
 * OnSearchClickListener. mEvent must be set before a filter change reaches handleQuery.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionFilterConfig;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimelineSearchOptionBarHelper {
    private final static String TAG = TimelineSearchOptionBarHelper.class.getSimpleName();
    public FragmentActivity mActivity;
    private View contentView;
    private OptionFilterBar filterBar;
    private OptionMenuPanel menuPanel;

    private OnSearchClickListener mListener;

    private Event mEvent;
    /**
     * Column names by filter index: sField_1 to sField_5 map to positions 0 to 4, and
     * combineNewParas reads only positions below 5.
     */
    private final String[] FIELDS = new String[]{"subtype", "originalid", "fromid", "referenceid", "photoid", "order"};

    public TimelineSearchOptionBarHelper(FragmentActivity mActivity, View layout, OnSearchClickListener _l) {
        this.mActivity = mActivity;
        this.contentView = layout;
        this.mListener = _l;

        filterBar = (OptionFilterBar) contentView.findViewById(R.id.search_option_layout);
        menuPanel = (OptionMenuPanel) contentView.findViewById(R.id.search_menu_layout);
        filterBar.setMenuPanel(menuPanel);
        menuPanel.setFilterBar(filterBar);

        // Any filter change rebuilds the query from every selection the bar currently reports; the
        // index and sort arguments are not used.
        filterBar.setListener(new OptionFilterBar.OnFilterListener() {
            @Override
            public void onFilter(int index, int sort) {
                handleQuery(filterBar.getParameters());
            }
        });

    }

    public interface OnSearchClickListener {
        void doSearch(String query, List<NameValue> queryList);
    }

    public void setEvent(Event _event) {
        this.mEvent = _event;
        // The bar is shown only when the event carries a dynActurl or sOrder entry; otherwise the
        // whole layout is hidden.
        if (this.mEvent.TransferInfo != null &&
                (this.mEvent.hasTransferInfo("dynActurl") || this.mEvent.hasTransferInfo("sOrder"))) {
            if (this.mEvent.hasTransferInfo("sFieldToggle")) {
                filterBar.setMode(OptionFilterBar.Mode.SINGLE_SELECT);
            }
            if (this.mEvent.hasTransferInfo("dFieldToggle")) {
                menuPanel.setMode(OptionMenuPanel.Mode.IMMEDIATELY);
            }
            List<OptionFilterConfig> configs = new ArrayList<>();
            // Filters come from sField_1 to sField_5 and are stored at indexes 0 to 4, so a
            // missing number leaves a gap. With sField_2 = "A|B", the filter at index 1 shows A
            // and B, and dField_2 supplies the matching values.
            for (int i = 1; i < 6; i++) {
                if (this.mEvent.hasTransferInfo("sField_" + i)) {
                    String[] texts = this.mEvent.getTransferInfo("sField_" + i).split("\\|");

                    OptionFilterConfig filter = new OptionFilterConfig();
                    filter.index = i - 1;
                    filter.key = "sField_" + i;
                    filter.texts = texts;
                    if (this.mEvent.hasTransferInfo("dField_" + i)) {
                        filter.values = this.mEvent.getTransferInfo("dField_" + i).split("\\|");
                    }
                    configs.add(filter);
                }
            }
            if (this.mEvent.hasTransferInfo("sOrder")) {
                String[] texts = this.mEvent.getTransferInfo("sOrder").split("\\|");
                OptionFilterConfig filter = new OptionFilterConfig();
                // Sort takes index 5, after the five field filters, so combineNewParas treats it
                // as the sort choice rather than a column condition.
                filter.index = 5;
                filter.key = "sOrder";
                filter.texts = texts;
                configs.add(filter);
            }

            filterBar.setData(configs);
            this.contentView.setVisibility(View.VISIBLE);
        } else {
            this.contentView.setVisibility(View.GONE);
        }
    }

    /**
     * Integer values at indexes 0 to 4 become column=value terms joined by AND. At index 5, "1"
     * adds &s=2 and "2" adds &s=8 at the end, and other integers add nothing. For {0:"3", 5:"1"}
     * the result is "subtype=3&s=2". An empty map gives an empty string.
     */
    private String combineNewParas(Map<Integer, String> multiOptions) {
        String dynParaStatus = "";

        StringBuffer dynPara = new StringBuffer("");
        if (multiOptions.size() > 0) {
            for (Integer index : multiOptions.keySet()) {
                String optionValue = multiOptions.get(index);
                if (Util.isInteger(optionValue)) {
                    if (index < 5) {
                        if (dynPara.length() > 0) {
                            dynPara.append(" AND ");
                        }
                        dynPara.append(FIELDS[index]);
                        dynPara.append("=");
                        dynPara.append(optionValue);
                    } else if ("1".equals(optionValue)) {
                        dynParaStatus += "&s=2";
                    } else if ("2".equals(optionValue)) {
                        dynParaStatus += "&s=8";
                    }
                } else {
                    // A non-integer value is appended as raw text, with " AND " placed before it
                    // only when something has already been written.
                    if (dynPara.length() > 0) {
                        dynPara.append(" AND ");
                    }
                    dynPara.append(optionValue);
                }

            }
        }

        return dynPara.toString() + dynParaStatus;
    }

    /**
     * Does nothing without a listener. mixQuery fills newAURL, isLocalCollection and queryList as
     * outputs. For a local collection, the pairs are added to the URL as &name=value, and the
     * listener gets ":@@" plus that URL with no list. Otherwise the listener gets ":" and the pair
     * list.
     */
    private void handleQuery(Map<Integer, String> multiOptions) {
        if (this.mListener != null) {
            List<NameValue> queryList = NameValue.list();
            StringBuffer newAURL = new StringBuffer("");
            AtomicBoolean isLocalCollection = new AtomicBoolean(false);
            String newPara = combineNewParas(multiOptions);

            EventProxy.getInstance().mixQuery(mEvent.isBriefcase(), mEvent.ActionUrl, newPara, newAURL, isLocalCollection, queryList);
            if (isLocalCollection.get()) {
                if (queryList.size() > 0) {
                    for (NameValue nv : queryList) {
                        newAURL.append("&");
                        newAURL.append(nv.name);
                        newAURL.append("=");
                        newAURL.append(nv.value);
                    }
                }
                mListener.doSearch(":@@" + newAURL.toString(), null);
            } else {
                mListener.doSearch(":", queryList);
            }
        }
    }

    public void setCurrentSearchOption(int _positon_searchType, Event _event) {
        this.mEvent = _event;
        // 如果是查询选择项，则自动查询第一个选项

        if (this.mEvent.hasTransferInfo("dynActurl") &&
                this.mEvent.hasTransferInfo("sField_1") && this.mEvent.hasTransferInfo("dField_1")) {
            // Picks the first dField_1 value for filter index 0, so "7|9" runs the query as
            // subtype=7.
            String[] texts = this.mEvent.getTransferInfo("dField_1").split("\\|");
            Map<Integer, String> multiOptions = new HashMap<>();
            multiOptions.put(0, texts[0]);
            handleQuery(multiOptions);
        }
    }
}
