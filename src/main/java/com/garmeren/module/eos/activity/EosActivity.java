/*
 * Shows the account fragment in a single container and closes outright on back. On first creation
 * it adds the fragment; after a recreation it keeps the one the system restored. When the base
 * class supplies a right action button, that button gets a cross icon and a click that only shows
 * a short toast.
 */
package com.garmeren.module.eos.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.module.eos.fragment.EosAccountFragment;

public class EosActivity extends DefaultActivity {
    private static final String TAG = "EosActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setActionBarTitle("Account Name");
        // actionRightBtn is inherited from DefaultActivity and may be null, hence this guard and
        // the one in initListener.
        if (actionRightBtn != null) {
            actionRightBtn.setImageResource(R.mipmap.add_cross_white);
        }
        // A recreated activity keeps the fragment that the system restored.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            EosAccountFragment fragment = EosAccountFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            // This entry is never popped, because onBackPressed finishes the activity directly.
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }

        initListener();
    }

    private void initListener() {
        if (actionRightBtn != null) {
            actionRightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(EosActivity.this, "wait.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static void go(Context context) {
        context.startActivity(new Intent(context,EosActivity.class));
    }
}
