/*
 * Builds and wires the search header shown above a timeline list. getContentView must run before
 * config, because config reads the child views that getContentView inflates and caches. config
 * then reads the event's transfer info to decide which of the tag box, city box, static search
 * label and live search input are shown. Tag and city picks from the popups are kept in k_1 and
 * k_2, and returnCallback combines them into one query string for the Callback. The microphone,
 * the static search box and the live input report through clickCallback and changedCallback
 * instead.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.CityPopupWindow;
import com.garmeren.android.view.TagPopupWindow;

public class SearchView {
    private Activity mActivity;

    private View contentView;
    private TextView cityTextView;
    private TextView tagTextView;
    private TextView searchTextView;
    private android.support.v7.widget.SearchView searchInputBox;
    private Event mEvent;
    private Callback mCallback;
    /**
     * k_1 holds the tag picked in the tag popup and k_2 the city picked in the city popup. Null
     * means nothing is chosen, and returnCallback reads both.
     */
    private String k_1, k_2;
    private View speechBtn;
    private View bigGlassIcon;
    private View searchBox;
    private View tagBox;
    private View cityBox;

    /**
     * textCallback receives the query built from the tag and city picks. clickCallback fires on a
     * tap that should open a search: true for the microphone, false for the static search box.
     * changedCallback receives text from the live search input.
     */
    public interface Callback{
        void textCallback(String k);
        void clickCallback(boolean preFire);
        void changedCallback(String k);
    }

    public SearchView(Activity activity) {
        this.mActivity = activity;
    }

    public View getContentView() {
        // Inflates once and caches the result, so the view lookups and the microphone listener are
        // set up only on the first call.
        if(contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.list_search_view, null, false);
            searchInputBox = contentView.findViewById(R.id.search_input_box);
            // Keeps the input expanded rather than collapsed to an icon, so it can be typed into
            // as soon as config makes it visible.
            searchInputBox.setIconifiedByDefault(false);
            bigGlassIcon = contentView.findViewById(R.id.big_glass_icon);
            searchBox = contentView.findViewById(R.id.search_box);
            speechBtn = contentView.findViewById(R.id.speech_mic_icon);
            searchTextView = contentView.findViewById(R.id.search_text_view);

            tagBox = contentView.findViewById(R.id.tag_box);
            tagTextView = contentView.findViewById(R.id.tag_text_view);

            cityBox = contentView.findViewById(R.id.city_box);
            cityTextView = contentView.findViewById(R.id.city_text_view);

            speechBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relies on config having set mCallback before the microphone can be tapped.
                    mCallback.clickCallback(true);
                }
            });
        }

        return contentView;
    }

    /**
     * Every view field used here is assigned in getContentView, so that must run first. Each call
     * replaces the event and callback and registers the click listeners again.
     */
    public void config(Event event, Callback callback){
        this.mEvent = event;
        String itext=event.getTransferInfo("itext");
        String pickTag=event.getTransferInfo("pickTag");
        this.mCallback = callback;

        // The tag box shows only when the event carries a non-empty pickTag, and its label starts
        // as that value.
        tagBox.setVisibility(!TextUtils.isEmpty(pickTag)?View.VISIBLE:View.GONE);
        tagTextView.setText(pickTag);
        tagBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTagList();
            }
        });

        // The city box shows whenever the pickCity key is present, whatever its value, whereas the
        // tag box needs a non-empty value.
        cityBox.setVisibility(event.hasTransferInfo("pickCity") ? View.VISIBLE : View.GONE);
        cityBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCityPopup();
            }
        });

        // An itext value becomes both the static label and the hint of the live input. Without it,
        // the box falls back to the generic search label only when neither picker is shown.
        // Otherwise the box is made INVISIBLE, which hides it but, unlike GONE, keeps its space in
        // the layout.
        if (!TextUtils.isEmpty(itext)) {
            searchBox.setVisibility(View.VISIBLE);
            searchTextView.setText(itext);
            searchInputBox.setQueryHint(itext);
        }
        else {
            if(cityBox.getVisibility() == View.GONE && tagBox.getVisibility() == View.GONE) {
                searchBox.setVisibility(View.VISIBLE);
                searchTextView.setText(R.string.search);
            }
            else {
                searchBox.setVisibility(View.INVISIBLE);
            }
        }

        // Any one of these keys switches to live in-place search: the static label and icon are
        // hidden and the input is shown. Otherwise the input is hidden and taps on the box go to
        // clickCallback(false).
        if (event.hasTransferInfo("itextLocalOnly")
                || event.hasTransferInfo("localStory")
                || event.hasTransferInfo("localPhoto")
                || event.hasTransferInfo("localVideo")
                || event.hasTransferInfo("localUser")
                || event.hasTransferInfo("localconstellation")) {
            searchTextView.setVisibility(View.GONE);
            bigGlassIcon.setVisibility(View.GONE);
            searchInputBox.setVisibility(View.VISIBLE);
            searchInputBox.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener(){
                @Override
                public boolean onQueryTextSubmit(String queryString) {
                    if(mCallback!=null){
                        mCallback.changedCallback(queryString);
                    }
                    // Returning false leaves the default submit handling to the support
                    // SearchView.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String queryString) {
                    // While typing, only a cleared input is reported, so emptying the box resets
                    // at once. Any other text reaches changedCallback only on submit.
                    if(mCallback!=null && TextUtils.isEmpty(queryString)){
                        mCallback.changedCallback(queryString);
                    }
                    return false;
                }
            });
        }
        else {
            searchTextView.setVisibility(View.VISIBLE);
            bigGlassIcon.setVisibility(View.VISIBLE);
            searchInputBox.setVisibility(View.GONE);
            searchBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallback.clickCallback(false);
                }
            });
        }
    }

    private void loadTagList() {
        TagPopupWindow.show(mActivity, AppConfiguration.get().tagsId, new TagPopupWindow.Callback() {

            @Override
            public void callback(String tagTitle) {
                // An empty pick clears k_1 and resets the label to the select string. In either
                // case the combined query is sent again.
                if(!TextUtils.isEmpty(tagTitle)){
                    tagTextView.setText(tagTitle);
                    k_1 = tagTitle;
                }
                else{
                    k_1 = null;
                    tagTextView.setText(R.string.select);
                }
                returnCallback();
            }
        });
    }

    private void showCityPopup(){

        CityPopupWindow.show(mActivity, new CityPopupWindow.Callback() {
            @Override
            public void callback(String city) {
                // An empty pick clears k_2 and shows the all-cities label. In either case the
                // combined query is sent again.
                if(TextUtils.isEmpty(city)){
                    cityTextView.setText(R.string.all_city);
                    k_2=null;
                }
                else {
                    cityTextView.setText(city);
                    k_2 = city;
                }

                returnCallback();
            }
        });
    }

    /**
     * Sends the event's iCMD value when neither tag nor city is chosen. Otherwise it builds a
     * colon-prefixed list with terms numbered from 1 in order. Tag "rock" plus city "Oslo" gives
     * ":K_1rock,K_2Oslo". City "Oslo" alone gives ":K_1Oslo", because index only advances after a
     * tag.
     */
    private void returnCallback() {
        if(TextUtils.isEmpty(k_1) && TextUtils.isEmpty(k_2)) {
            mCallback.textCallback(mEvent.getTransferInfo("iCMD"));
        }
        else {
            int index = 1;
            String k_str = "";
            if(!TextUtils.isEmpty(k_1)) {
                k_str += "K_" + index + k_1;
                index++;
            }
            if(!TextUtils.isEmpty(k_2)) {
                if(!TextUtils.isEmpty((k_str))) {
                    k_str += ",";
                }
                k_str += "K_" + index + k_2;
            }
            mCallback.textCallback(":" + k_str);
        }
    }
}
