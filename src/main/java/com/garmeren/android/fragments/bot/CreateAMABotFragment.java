/*
 * Shows a title field and a checkbox, replaces the options menu with a single next action, and
 * turns the inputs into request parameters through getHttpParams. The views are looked up in
 * onCreateView, so getHttpParams may only be called after the view exists.
 */
package com.garmeren.android.fragments.bot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

public class CreateAMABotFragment extends Fragment implements GetHttpParams {

    private EditText titleBox;
    private CheckBox botMenuCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_create_amabot, container, false);
        titleBox = (EditText) view.findViewById(R.id.title_box);
        botMenuCheckBox = (CheckBox) view.findViewById(R.id.bot_menu_checkbox);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the host or another fragment put in the menu, so only
        // this fragment's next action remains.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public List<NameValue> getHttpParams() {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("title", titleBox.getText().toString()));
        // A checked box adds one extrainfo entry, and an unchecked box adds nothing at all rather
        // than a false value.
        if (botMenuCheckBox.isChecked())
            nameValues.add(new NameValue("extrainfo", "#Bot_menu"));
        return nameValues;
    }
}
