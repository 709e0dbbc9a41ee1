package com.garmeren.android.activities;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;

import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Base of the app's screens: a custom action bar with a back button, a title and a right button
 * (set up with the content view, all null when the theme has no action bar), and a swipe-back
 * layout whose gesture is off until a screen turns it on.
 */
public class DefaultActivity extends AppCompatActivity {
    protected ImageView actionBackBtn;
    protected TextView actionTitle;
    protected ImageView actionRightBtn;
    private SwipeBackLayout swipeBackLayout;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.setEnableGesture(false);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initActionBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackLayout.attachToActivity(this);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || actionTitle != null)
            return;
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        actionBackBtn = new ImageView(this);
        actionBackBtn.setImageResource(R.drawable.abc_ic_ab_back_material);
        actionBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bar.addView(actionBackBtn);
        actionTitle = new TextView(this);
        actionTitle.setSingleLine();
        bar.addView(actionTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actionRightBtn = new ImageView(this);
        actionRightBtn.setVisibility(View.GONE);
        bar.addView(actionRightBtn);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setActionBarTitle(String title) {
        initActionBar();
        if (actionTitle != null)
            actionTitle.setText(title);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    /**
     * Reloads the screen's content; screens that can refresh override it.
     */
    public void onRefresh() {
    }

    /**
     * Shows msg in a progress dialog, replacing the message of one already shown.
     */
    public void showProgressMsg(String msg) {
        if (progressDialog == null)
            progressDialog = ProgressDialog.show(this, null, msg, true, false);
        else
            progressDialog.setMessage(msg);
    }

    public void dismissProgressMsg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected boolean isServiceExisted(String className) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
            int myUid = Process.myUid();
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                if (serviceInfo.uid == myUid && serviceInfo.service.getClassName().equals(className))
                    return true;
            }
        }
        return false;
    }
}
