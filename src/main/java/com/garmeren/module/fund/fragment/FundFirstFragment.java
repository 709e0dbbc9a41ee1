/*
 * First step of creating a fund: a title box and a description box with a "next" menu action that
 * hides both keyboards. validateForm returns an empty string when both boxes have text, and
 * otherwise the messages joined by a newline. setApiParams then appends the two values as
 * name/value pairs to a request list owned by the caller.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.SystemUtil;

import java.util.List;

public class FundFirstFragment extends Fragment {
    private EditText titleEditBox;
    private EditText descriptionEditBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here rather than in onCreate, which still happens before the options menu is built.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_fund_first, container, false);

        titleEditBox = (EditText) root.findViewById(R.id.title_edit_box);
        descriptionEditBox = (EditText)root.findViewById(R.id.description_edit_box);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        // The base call comes after the inflate, so the menu contains only what was added here.
        super.onCreateOptionsMenu(menu, inflater);
    }




    /**
     * Appends the values without checking them, and the views must exist, so the caller runs
     * validateForm first.
     */
    public void setApiParams(List<NameValue> nvlist) {
        nvlist.add(new NameValue("title", titleEditBox.getText().toString()));
        nvlist.add(new NameValue("description", descriptionEditBox.getText().toString()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_next){
            SystemUtil.hideSoftKeyboard(titleEditBox);
            SystemUtil.hideSoftKeyboard(descriptionEditBox);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both empty gives "Please enter a title\nPlease enter description", and only an empty
     * description gives "Please enter description". Success is "", not null, unlike validateCard.
     */
    public String validateForm() {
        String error = "";
        if(TextUtils.isEmpty(titleEditBox.getText().toString())){
            error = error +"Please enter a title";
        }
        if(TextUtils.isEmpty(descriptionEditBox.getText().toString())){
            if(!TextUtils.isEmpty(error)){
                error = error + "\n";
            }
            error = error + "Please enter description";
        }
        return error;
    }
}
