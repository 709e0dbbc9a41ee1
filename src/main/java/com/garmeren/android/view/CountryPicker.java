/*
 * Shows a full-screen dialog that lists countries parsed from a bundled JSON resource, each with
 * its name and a flag image from assets, and filters the list as the user types in a search box.
 * show() creates the fragment, sets its title and listener fields, and displays it through a
 * fragment transaction. onCreateView then wires the views, loads the country list and fills the
 * adapter. Tapping a row hands that row's Country to the listener, if one is set, and dismisses
 * the dialog; the back button and the title text also dismiss it.
 */
package com.garmeren.android.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Country;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {

    /**
     * Title and listener are set on the new instance before show(), so both are in place by the
     * time onCreateView reads them; the tag "countrypicker" identifies the fragment in the
     * manager.
     */
    public static void show(FragmentActivity activity, String title, CountryPickerListener listener) {
        CountryPicker picker = new CountryPicker();
        picker.title = title;
        picker.listener = listener;
        FragmentTransaction ft = activity.getSupportFragmentManager()
                .beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        picker.show(ft, "countrypicker");
    }

    private static final String TAG = "CountryPicker";

    private RecyclerView listView;
    private CountryAdapter adapter;
    private TextView navBackView;
    private ImageView navBackBtn;
    private SearchBox searchView;

    private String title;
    private CountryPickerListener listener;
    /**
     * Full parsed list; the search watcher copies matching entries from it into the adapter's
     * showCountries and never changes this list itself.
     */
    private List<Country> allCountries;

    public interface CountryPickerListener {
        void onCountrySelect(Country country);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen theme with no title bar makes the dialog cover the whole screen.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dial_country_picker, container, false);
        navBackBtn = (ImageView) v.findViewById(R.id.navbar_back_btn);
        navBackView = (TextView) v.findViewById(R.id.navbar_back_view);
        searchView = (SearchBox) v.findViewById(R.id.search_view);
        listView = (RecyclerView) v.findViewById(R.id.country_list_view);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        navBackView.setOnClickListener(clickListener);
        navBackBtn.setOnClickListener(clickListener);
        navBackView.setText(title);

        searchView.clearFocus();
        // The watcher uses adapter and allCountries, which are both assigned further down this
        // method, so it relies on no text change arriving before onCreateView finishes.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString();
                // Filtering starts at two characters and is a case-insensitive substring match on
                // the name, so "AN" keeps every country whose name contains "an" in any case. A
                // single character matches neither branch and leaves the list as it was; an empty
                // box restores every country.
                if (content != null && content.length() > 1) {
                    adapter.showCountries.clear();
                    for (Country country : allCountries) {
                        if (country.name.toLowerCase().contains(content.toLowerCase()))
                            adapter.showCountries.add(country);
                    }
                    adapter.notifyDataSetChanged();
                } else if (content == null || content.length() == 0) {
                    adapter.showCountries.clear();
                    for (Country country : allCountries) {
                        adapter.showCountries.add(country);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Must run before the adapter is filled below, because that loop reads allCountries.
        loadAllCountries();

        // The list starts with every country shown, matching the empty search box.
        adapter = new CountryAdapter();
        for (Country country : allCountries) {
            adapter.showCountries.add(country);
        }
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        return v;
    }

    /**
     * Reads the raw country resource into a string, passes it through Util.readEncodingJson, and
     * parses the result with Gson as a list of Country. On IOException the stack trace is printed
     * and allCountries keeps whatever value it had before.
     */
    public void loadAllCountries() {
        try {
            String countryStream = FileUtil.convertStreamToString(getResources().openRawResource(R.raw.country));
            String str = Util.readEncodingJson(countryStream);
            allCountries = new ArrayList<Country>();
            allCountries = new Gson().fromJson(str, new TypeToken<List<Country>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView flagView;
        /**
         * The country bound to this row; set in onBindViewHolder and handed to the listener when
         * the row is tapped.
         */
        Country data;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_name_view);
            flagView = (ImageView) itemView.findViewById(R.id.item_flag_view);
        }
    }

    private class CountryAdapter extends RecyclerView.Adapter<CountryPicker.ViewHolder> {
        /**
         * The rows currently displayed; the search watcher replaces its contents and then calls
         * notifyDataSetChanged.
         */
        List<Country> showCountries = new ArrayList<Country>();

        public CountryAdapter() {

        }

        @Override
        public CountryPicker.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final CountryPicker.ViewHolder viewHolder = new CountryPicker.ViewHolder(LayoutInflater.from(getContext()).
                    inflate(R.layout.dial_country_item, parent, false));
            // The click listener is attached once per holder and reads viewHolder.data at click
            // time, so a recycled holder reports whichever country it is bound to at that moment.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCountrySelect(viewHolder.data);
                    }
                    CountryPicker.this.dismiss();
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CountryPicker.ViewHolder holder, int position) {
            if (position >= 0 && position < showCountries.size()) {
                Country country = showCountries.get(position);
                holder.nameView.setText(country.name);
                // The flag path is built from the country code and lowercased as a whole: code
                // "US" gives "flags/flag_us.png".
                String assicPath = "flags/";
                assicPath += "flag_" + country.code + ".png";
                holder.flagView.setImageBitmap(ImageUtil.loadAssetsImage(CountryPicker.this.getContext(), assicPath.toLowerCase()));
                holder.data = showCountries.get(position);
            }
        }

        @Override
        public int getItemCount() {
            return showCountries.size();
        }
    }

}
