/*
 * Receives a member row click: the checked flag, the account id and the display name.
 */
package com.garmeren.module.eos.utils;

public interface OnRecyclerViewItemClickListener {
    void click(boolean checked, long accountId, String name);
}
