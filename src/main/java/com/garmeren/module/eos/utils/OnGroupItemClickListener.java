/*
 * Callback that receives the Chat of a clicked group item.
 */
package com.garmeren.module.eos.utils;

import com.garmeren.android.model.Chat;

public interface OnGroupItemClickListener {
    void click(Chat chat);
}
