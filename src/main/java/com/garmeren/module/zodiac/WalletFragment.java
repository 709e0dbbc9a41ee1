/*
 * Builds the wallet view in code and fills it from the profile fetched for the configured account.
 * Each factory stores its value both in a field and in the arguments bundle; onCreate reads the
 * bundle back so a recreated fragment keeps it, then registers on the bus. onCreateView creates
 * the text views and starts loadWallet, whose callback writes to them on the UI thread.
 * whenRefreshWallet may retitle and repeats the load, and the registration from onCreate is undone
 * in onDestroy.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

/**
 * The user's wallet: the points balance, the wallet address kept in the profile's transfer info
 * ("czAddress") and, when one is given, the chain account. A ToRefreshWalletEvent reloads it.
 */
public class WalletFragment extends Fragment {
    private Event mEvent;
    private String eosUserName;
    private TextView titleView;
    private TextView pointsView;
    private TextView addressView;
    private TextView accountView;

    /**
     * The field avoids parsing when this same instance is shown; the Gson JSON under "mEvent" lets
     * a recreated fragment rebuild the event.
     */
    public static WalletFragment newInstance(Event event) {
        WalletFragment fragment = new WalletFragment();
        fragment.mEvent = event;
        Bundle args = new Bundle();
        args.putString("mEvent", new Gson().toJson(event));
        fragment.setArguments(args);
        return fragment;
    }

    public static WalletFragment newInstance(String eosUserName) {
        WalletFragment fragment = new WalletFragment();
        fragment.eosUserName = eosUserName;
        Bundle args = new Bundle();
        args.putString("eosUserName", eosUserName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Parses only when the field is empty, as after recreation; when built by the
            // account-name factory the key is absent, and Gson returns null for a null string.
            if (mEvent == null)
                mEvent = new Gson().fromJson(args.getString("mEvent"), Event.class);
            // Read on every create, so it is null for a fragment built from an event.
            eosUserName = args.getString("eosUserName");
        }
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for the screen density; at density 2.0 that is 32 px on each
        // side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);
        // The order of these calls is the order on screen, top to bottom, with text sizes in sp.
        titleView = addText(layout, 20);
        pointsView = addText(layout, 18);
        addressView = addText(layout, 14);
        accountView = addText(layout, 14);
        titleView.setText(mEvent != null && !TextUtils.isEmpty(mEvent.DeviceName) ? mEvent.DeviceName : "Wallet");
        if (!TextUtils.isEmpty(eosUserName)) {
            accountView.setText(eosUserName);
        }
        loadWallet();
        return layout;
    }

    private TextView addText(LinearLayout layout, int sp) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView.setTextIsSelectable(true);
        layout.addView(textView);
        return textView;
    }

    private void loadWallet() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                final Activity activity = getActivity();
                // The reply can arrive after the fragment is detached; a failed request (ret other
                // than 1), a missing profile or no activity leave the views untouched.
                if (ret != 1 || profile == null || activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // pointsView is cleared in onDestroyView, so a result arriving after the view
                    // is gone is dropped here.
                    if (pointsView == null) {
                        return;
                    }
                    pointsView.setText(getString(R.string.zodiac_points) + profile.Points);
                    // A profile without the czAddress entry gets an empty line, replacing any
                    // earlier address.
                    addressView.setText(profile.hasTransferInfo("czAddress") ? profile.getTransferInfo("czAddress") : "");
                });
            }
        });
    }

    @Subscribe
    public void whenRefreshWallet(ToRefreshWalletEvent event) {
        // A null title keeps the current one; titleView is still null before the view is built.
        if (event.title != null && titleView != null) {
            titleView.setText(event.title);
        }
        loadWallet();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pointsView = null;
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
