/*
 * Edits a bot's greeting: newInstance stores the current message, onCreateView puts it into the
 * text box, and getHttpParams sends the box's text back as a single extrainfo parameter. The
 * options menu is replaced with a single done action.
 */
package com.garmeren.android.fragments.bot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

public class EditBotGreetFragment extends Fragment implements GetHttpParams {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_edit_bot_greet, container, false);
        greetMessageBox = (EditText) view.findViewById(R.id.greet_msg_box);
        greetMessageBox.setText(greetMessage);
        return view;
    }

    public static EditBotGreetFragment newInstance(String message) {
        EditBotGreetFragment fragment = new EditBotGreetFragment();
        // The message is kept in a plain field, not in the argument Bundle, and is read only when
        // the view is created.
        fragment.greetMessage = message;
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private EditText greetMessageBox;
    private String greetMessage;

    @Override
    public List<NameValue> getHttpParams() {
        List<NameValue> nameValues = NameValue.list();
        // The greeting is sent even when the box is empty, as the bare prefix #Bot_greetings= with
        // nothing after it.
        nameValues.add(new NameValue("extrainfo", "#Bot_greetings=" + greetMessageBox.getText().toString()));
        return nameValues;
    }
}
