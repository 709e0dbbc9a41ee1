/*
 * Shows a full-screen two-column picker of provinces and their cities, reporting the chosen city's
 * name through Callback. Both lists come from RegionUtil entries of the form code,name, and each
 * row keeps the code as its view tag and shows the name. Tapping a province stores its code in
 * selectCode, reloads the shared cities list and refreshes both adapters, so the city column and
 * the province highlight update together. Tapping a city calls back with its name, the all button
 * calls back with an empty string, and both then dismiss the window; cancel only dismisses.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.RegionUtil;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class CityPopupWindow {
    private Activity mActivity;
    /**
     * Code of the last tapped province, compared with each province row's code to choose its
     * background.
     */
    private String selectCode = "";
    private Callback mCallback;

    public CityPopupWindow(Activity activity, Callback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
    }

    public static void show(Activity activity, Callback callback) {
        // Builds a picker and shows it in one call.
        new CityPopupWindow(activity, callback).show();
    }

    public void show() {
        // Each row is stretched to this width in onBindViewHolder.
        final int width = SystemUtil.getScreenWidth(mActivity);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.city_popup, null, false);
        View cancelButton = view.findViewById(R.id.cancel_button);
        View allButton = view.findViewById(R.id.all_button);
        RecyclerView listView1 = (RecyclerView) view.findViewById(R.id.list_view1);
        listView1.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        RecyclerView listView2 = (RecyclerView) view.findViewById(R.id.list_view2);
        listView2.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final List<String> provinces = new RegionUtil().getProvinces();
        // Starts empty, so the city column shows nothing until a province is tapped; the province
        // listener refills this same list in place so cityAdapter sees the change.
        final List<String> cities = new ArrayList<>();
        final RecyclerView.Adapter cityAdapter = new RecyclerView.Adapter<TextViewHolder>() {

            @Override
            public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.text_item_2, parent, false);
                TextViewHolder holder = new TextViewHolder(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallback != null) {
                            // Reports the displayed city name, not the code stored in the tag.
                            mCallback.callback(((TextView) view).getText().toString());
                        }
                        popupWindow.dismiss();
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(TextViewHolder holder, int position) {
                holder.itemView.getLayoutParams().width = width;
                // Each entry needs a comma, or cityInfo[1] throws; for "A1,Name" the tag becomes
                // A1 and the text Name.
                String[] cityInfo = cities.get(position).split(",");
                holder.setText(cityInfo[0], cityInfo[1]);
            }

            @Override
            public int getItemCount() {
                return cities.size();
            }
        };
        RecyclerView.Adapter provinceAdapter = new RecyclerView.Adapter<TextViewHolder>() {

            @Override
            public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.text_item_2, parent, false);
                TextViewHolder holder = new TextViewHolder(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag was set by setText(tag, text) during binding, so it holds the
                        // province code.
                        selectCode = view.getTag().toString();
                        cities.clear();
                        cities.addAll(new RegionUtil().getCities(view.getTag().toString()));
                        cityAdapter.notifyDataSetChanged();
                        // Rebinds the province list too, so the old highlight clears and the new
                        // one appears.
                        notifyDataSetChanged();
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(TextViewHolder holder, int position) {
                holder.itemView.getLayoutParams().width = width;
                String[] provinceInfo = provinces.get(position).split(",");
                holder.setText(provinceInfo[0], provinceInfo[1]);
                // Both branches set a color because recycled rows may still carry the highlight
                // from an earlier binding.
                if (provinceInfo[0].equals(selectCode)) {
                    holder.itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.little_blue));
                } else {
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }
            }

            @Override
            public int getItemCount() {
                return provinces.size();
            }
        };
        listView1.setAdapter(provinceAdapter);
        listView2.setAdapter(cityAdapter);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchored to the activity's decor view and centered with zero offset; the popup itself
        // fills the screen.
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes an empty string instead of a city name.
                mCallback.callback("");
                popupWindow.dismiss();
            }
        });
    }

    public interface Callback {
        void callback(String str);
    }

    /**
     * Rows must be TextView instances, since both setText methods cast itemView.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {

        public TextViewHolder(View view) {
            super(view);
        }

        public void setText(String text) {
            ((TextView) itemView).setText(text);
        }

        public void setText(String tag, String text) {
            // Stores the region code as the view tag, which the province click listener reads
            // back.
            itemView.setTag(tag);
            ((TextView) itemView).setText(text);
        }

    }
}
