/*
 * Gives empty selection and deletion callbacks for subclasses to override.
 */
package com.garmeren.module.eos.control;

import com.garmeren.android.model.Chat;

public class OnItemClickListener {
    public void onItemSelect(boolean isSelect,boolean show,Chat chat){

    }

    public void onItemDelect(Chat chat){

    }
}
