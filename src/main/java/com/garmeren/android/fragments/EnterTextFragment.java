/*
 * Shows one text box, pre-filled with a hint and content, under an action bar titled by the
 * caller, and hands the typed text back to whoever started the host activity. Title, hint, content
 * and an optional extra string travel in the arguments bundle and are read back in onCreate. The
 * Done item rejects empty input with a toast; otherwise it returns RESULT_OK with "text" and
 * "extra" and finishes the activity. Home acts as Back.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;

public class EnterTextFragment extends Fragment {
    private Activity mActivity;
    private ActionBar actionBar;

    private EditText textBox;

    private String title;
    private String hint;
    private String content;
    private String extra;

    /**
     * The values are put both in fields and in the arguments bundle, so a fragment the system
     * re-creates from its arguments still has them.
     */
    public static EnterTextFragment newInstance(String title, String hint, String content) {
        EnterTextFragment f = new EnterTextFragment();
        f.title = title;
        f.hint = hint;
        f.content = content;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("hint", hint);
        args.putString("content", content);
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the three-argument factory, but also carries an extra string that is returned
     * untouched in the result intent.
     */
    public static EnterTextFragment newInstance(String title, String hint, String content, String extra) {
        EnterTextFragment f = new EnterTextFragment();
        f.title = title;
        f.hint = hint;
        f.content = content;
        f.extra = extra;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("hint", hint);
        args.putString("content", content);
        args.putString("extra", extra);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments override the fields set by the factory; a missing key such as "extra" from the
        // shorter factory reads back as null.
        if (args != null) {
            title = args.getString("title");
            hint = args.getString("hint");
            content = args.getString("content");
            extra = args.getString("extra");
        }
        setHasOptionsMenu(true);
        // The host must be a DefaultActivity, because the next step casts to it to set the action
        // bar title, and a different host would throw ClassCastException.
        mActivity = this.getActivity();
        ((DefaultActivity) mActivity).setActionBarTitle(title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_text, container, false);
        textBox = (EditText) view.findViewById(R.id.text_box);
        textBox.setHint(hint);
        textBox.setText(content);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            mActivity.onBackPressed();
        } else if (id == R.id.action_done) {
            String text = textBox.getText().toString();
            // Empty text, whether "" or only cleared, shows a toast and returns without setting a
            // result, so the screen stays open.
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(getContext(), R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            // The result carries the text and the extra string, which is null when the short
            // factory was used, and finishing the activity delivers it to the caller's
            // onActivityResult.
            Intent data = new Intent();
            data.putExtra("text", textBox.getText().toString());
            data.putExtra("extra", extra);
            mActivity.setResult(Activity.RESULT_OK,data);
            mActivity.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
