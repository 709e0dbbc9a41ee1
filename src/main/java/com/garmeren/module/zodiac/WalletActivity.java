/*
 * Starts and hosts the wallet screen: go puts the optional account name into the intent, and
 * onCreate hands it to a WalletFragment placed in the shared container layout.
 */
package com.garmeren.module.zodiac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;

/**
 * Screen holding the WalletFragment, optionally for one chain account.
 */
public class WalletActivity extends DefaultActivity {

    public static void go(Context context) {
        go(context, null);
    }

    public static void go(Context context, String eosUserName) {
        Intent intent = new Intent(context, WalletActivity.class);
        intent.putExtra("eosUserName", eosUserName);
        // A context that is not an Activity cannot start an activity without NEW_TASK, so the flag
        // is added only in that case.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setActionBarTitle("Wallet");
        // On recreation the fragment manager restores the old fragment, so adding one here would
        // stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, WalletFragment.newInstance(getIntent().getStringExtra("eosUserName")))
                    .commit();
        }
    }
}
