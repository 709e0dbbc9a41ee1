/*
 * Shows the same screen as ItemActivity, drawn edge to edge under a transparent status bar, and
 * provides a launcher for a single item.
 */
package com.garmeren.android.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class ItemImmerseActivity extends ItemActivity {

    @TargetApi(21)
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The translucent status flag is cleared so the bar colour set below takes effect; the
        // layout flags let content extend behind the bar while insets stay stable.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Opens one item: initId and the one-element itemIds and itemTypes arrays all describe that
     * same item, with type code 2.
     */
    public static void goImmerse(Context activity, long itemId){
        Intent intent = new Intent(activity, ItemImmerseActivity.class);
        intent.putExtra("initId", itemId);
        intent.putExtra("itemIds", new long[]{itemId});
        intent.putExtra("itemTypes", new int[]{2});
        activity.startActivity(intent);
    }
}
