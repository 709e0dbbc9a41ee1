/*
 * Collects a title, a result count, an optional channel and keyword and a privacy choice, and
 * getHttpParams validates them and builds the request parameters. Each failed check shows a short
 * toast and returns null, so the caller must treat null as a signal to stay on this screen. The
 * view fields are set in onCreateView, which must run before getHttpParams, and the options menu
 * is replaced with a single next action.
 */
package com.garmeren.android.fragments.bot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.Util;

import java.util.List;

public class CreateYoutubeBotFragment extends Fragment implements GetHttpParams {

    private EditText titleBox;
    private EditText maxCountBox;
    private EditText channelBox;
    private EditText keywordBox;
    private CheckBox privateCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_create_youtube_bot, container, false);
        titleBox = (EditText) view.findViewById(R.id.title_box);
        maxCountBox = (EditText) view.findViewById(R.id.maxcount_box);
        channelBox = (EditText) view.findViewById(R.id.channel_box);
        keywordBox = (EditText) view.findViewById(R.id.keyword_box);
        privateCheckBox = (CheckBox) view.findViewById(R.id.private_check_box);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's next action in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public List<NameValue> getHttpParams() {
        if (TextUtils.isEmpty(titleBox.getText().toString())) {
            Toast.makeText(getContext(), "Required Title", Toast.LENGTH_SHORT).show();
            return null;
        }
        if (TextUtils.isEmpty(maxCountBox.getText().toString())) {
            Toast.makeText(getContext(), "Required Max Count", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Util.isInteger is checked before parseInt on the next line; text that fails it falls to
        // the final else, which shows a toast and returns null.
        if (Util.isInteger(maxCountBox.getText().toString())) {
            int maxCount = Integer.parseInt(maxCountBox.getText().toString());
            // Only 1 through 25 pass: 25 is accepted, while 26 or 0 is rejected with the toast
            // below.
            if (maxCount > 0 && maxCount < 26) {
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("title", titleBox.getText().toString()));
                // The private checkbox picks one of two type codes, 68 when checked and 69
                // otherwise.
                nameValues.add(new NameValue("type", privateCheckBox.isChecked() ? 68 : 69));
                // Several entries share the name extrainfo, and the list keeps every one of them
                // in order. For max count 10 with a keyword and an empty channel, the list holds
                // title, type, four fixed extrainfo entries and one #Bot_yt_q entry, seven in all.
                nameValues.add(new NameValue("extrainfo", "#Bot_yt_max_results=" + maxCountBox.getText().toString()));
                nameValues.add(new NameValue("extrainfo", "#Bot_yt_event_type=Live,Any"));
                nameValues.add(new NameValue("extrainfo", "#Bot_yt_order=Date,Rating"));
                nameValues.add(new NameValue("extrainfo", "#Bot_yt_video_duration=Short,Medium,Long,Any"));
                // Keyword and channel are optional and add an entry only when non-empty; their
                // text is appended unchanged after the prefix.
                if (!TextUtils.isEmpty(keywordBox.getText().toString()))
                    nameValues.add(new NameValue("extrainfo", "#Bot_yt_q=" + keywordBox.getText().toString()));
                if (!TextUtils.isEmpty(channelBox.getText().toString()))
                    nameValues.add(new NameValue("extrainfo", "#Bot_yt_channel_id=" + channelBox.getText().toString()));
                return nameValues;
            } else {
                Toast.makeText(getContext(), "Max result should less than 25 and more than 0.", Toast.LENGTH_SHORT).show();
                return null;
            }
        } else {
            Toast.makeText(getContext(), "Max result should be int.", Toast.LENGTH_SHORT).show();
        }
        return null;
    }
}
