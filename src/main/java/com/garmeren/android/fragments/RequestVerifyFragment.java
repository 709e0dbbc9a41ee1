/*
 * Builds a two-box form with a confirm button. submit sends the trimmed name as the chat title and
 * the trimmed details as its message to ChatProxy, under the configured verify id. On the reply,
 * success closes the host activity and failure shows the returned error text as a toast. A blank
 * name makes submit return without any feedback, while an empty details box is sent as an empty
 * message.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * Asks for verification: the real name and the details to check are posted under the verify
 * event, where the verify managers see them.
 */
public class RequestVerifyFragment extends Fragment {
    private EditText nameBox;
    private EditText detailBox;

    public static RequestVerifyFragment newInstance() {
        return new RequestVerifyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        nameBox = new EditText(getActivity());
        nameBox.setHint("Title");
        form.addView(nameBox);
        detailBox = new EditText(getActivity());
        form.addView(detailBox);
        Button submitBtn = new Button(getActivity());
        submitBtn.setText(R.string.confirm);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        form.addView(submitBtn);
        return form;
    }

    private void submit() {
        if (TextUtils.isEmpty(nameBox.getText().toString().trim()))
            return;
        // Both values are read again and trimmed here, so the check and the request see the same
        // title.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(ChatProxy.TITLE, nameBox.getText().toString().trim()));
        params.add(new NameValue(ChatProxy.MESSAGE, detailBox.getText().toString().trim()));
        ChatProxy.getInstance().chatApi(AppConfiguration.get().verifyId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat newChat) {
                // The reply is dropped once the fragment is detached, because getActivity() then
                // returns null.
                if (getActivity() == null)
                    return;
                // ret and error are fields of this ChatCallback. The toast and finish run on the
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A ret of 1 means success here, as in the other proxy callbacks. finish
                        // closes the whole host activity, not just this fragment.
                        if (ret == 1)
                            getActivity().finish();
                        else
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
