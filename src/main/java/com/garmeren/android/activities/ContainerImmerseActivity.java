package com.garmeren.android.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/**
 * ContainerActivity drawn under a transparent status bar, for the cattery, cobe incubator and
 * cobe shop pages.
 */
public class ContainerImmerseActivity extends ContainerActivity {

    @TargetApi(21)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    public static void goCattery(Context context, long fatherId, long motherId) {
        Intent intent = new Intent(context, ContainerImmerseActivity.class);
        intent.putExtra("flag", FRAGMENT_CATTERY);
        intent.putExtra("fatherId", fatherId);
        intent.putExtra("motherId", motherId);
        context.startActivity(intent);
    }

    public static void goCobeIncubator(Context context, int from) {
        Intent intent = new Intent(context, ContainerImmerseActivity.class);
        intent.putExtra("flag", FRAGMENT_COBE_INCUBATOR);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    public static void goCobeShop(Context context, long itemId) {
        Intent intent = new Intent(context, ContainerImmerseActivity.class);
        intent.putExtra("flag", FRAGMENT_COBE_SHOP);
        intent.putExtra("itemId", itemId);
        context.startActivity(intent);
    }
}
