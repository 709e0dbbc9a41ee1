package com.garmeren.android.activities;

import android.content.Context;

import com.garmeren.android.model.Event;

/**
 * A monster is added with the pet form of its event.
 */
public class MonsterAddActivity extends MyPetAddActivity {

    public static void doCommonForm(Context context, Event event) {
        MyPetAddActivity.doCommonForm(context, event, null);
    }
}
