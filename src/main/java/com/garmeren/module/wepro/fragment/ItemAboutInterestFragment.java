/*
 * Lets the user edit a list of hashtag-style interests, stored as one '#'-separated message on the
 * chat record for cid. On creation it reads fid and cid from the arguments, fetches the chat, and
 * fills the FlowLayout with one chip per non-empty segment. Typing shows an add button, which
 * appends '#' and the trimmed text and sends the whole message through chatApi. Long-pressing a
 * chip cuts that tag out of mMessage and sends the shorter message via changeItemInfo. Each
 * successful reply replaces mMessage with the server's copy and redraws every chip on the UI
 * thread, so mMessage and the chips follow the last accepted state.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.view.FlowLayout;

import java.util.List;

public class ItemAboutInterestFragment extends Fragment {

    /**
     * Host activity, used to post view work to the UI thread and to inflate chips; set in onAttach
     * and set again from getActivity in onCreateView.
     */
    private Activity mActivity;
    private FlowLayout flowLayout;
    private EditText edtInterestMessage;
    private TextView tvAddContent;
    private long fid;
    private long cid;
    /**
     * Current '#'-separated tag string, e.g. "#music#travel". It is edited locally by long-press
     * before sending, and replaced by the server's Message after each successful call.
     */
    private String mMessage;


    /**
     * Stores fid and cid under the keys "fid" and "cid", which initData reads back with a default
     * of 0.
     */
    public static Fragment newInstance(long fid, long cid) {
        ItemAboutInterestFragment fragment = new ItemAboutInterestFragment();
        Bundle data = new Bundle();
        data.putLong("fid", fid);
        data.putLong("cid", cid);
        fragment.setArguments(data);
        return fragment;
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
        View view = inflater.inflate(R.layout.user_interests_fill, null);
        mActivity = getActivity();
        edtInterestMessage = (EditText) view.findViewById(R.id.edt_interest_message);
        tvAddContent = (TextView) view.findViewById(R.id.tv_add_content);
        flowLayout = (FlowLayout) view.findViewById(R.id.flow_layout);
        // init runs after the three views are looked up, because initData's callback and
        // initListener both use them.
        init();
        return view;
    }

    private void init() {
        initData();
        initListener();
    }

    private void initData() {
        Bundle data = getArguments();
        fid = data.getLong("fid", 0);
        cid = data.getLong("cid", 0);
        // Fetches the chat for cid asynchronously; all view changes in the callback are posted
        // through runOnUiThread so they run on the UI thread.
        ChatProxy.getInstance().getChat(Long.valueOf(cid), new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                // Chips are drawn only when ret is 1 and the chat has a non-empty Message;
                // otherwise the layout stays as inflated.
                if (ret == 1) {
                    if (chat != null && !TextUtils.isEmpty(chat.Message)) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMessage = chat.Message;
                                // A leading '#' gives an empty first element: "#music#travel"
                                // splits into ["", "music", "travel"]. The isEmpty check below
                                // skips that blank, and any blank that "##" produces.
                                final String[] split = mMessage.split("#");
                                // Clearing first makes each redraw replace the existing chips
                                // instead of adding to them.
                                flowLayout.removeAllViews();
                                for (int i = 0; i < split.length; i++) {
                                    if (!TextUtils.isEmpty(split[i])) {
                                        LayoutInflater inflater = LayoutInflater.from(mActivity);
                                        View newView = inflater.inflate(R.layout.flowlayout_item, null);
                                        // The index is captured so the listener can look up its
                                        // own tag in this call's split array.
                                        final int finalPosition = i;
                                        newView.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                // Here the chip is removed at once, before the
                                                // server answers.
                                                flowLayout.removeView(v);
                                                // Removes the tag with its leading '#' when that
                                                // form is present, else the bare text; with mMessage
                                                // "#music#travel", long-pressing travel leaves
                                                // "#music". String.replace removes every occurrence
                                                // of the pattern, not just one.
                                                mMessage = mMessage.contains("#" + split[finalPosition]) ? mMessage.replace("#" + split[finalPosition], "") : mMessage.replace(split[finalPosition], "");
                                                changeItemInfo();
                                                return true;
                                            }
                                        });
                                        TextView tvItemTitle = (TextView) newView.findViewById(R.id.tv_item_title);
                                        // The label puts back the '#' that split removed.
                                        tvItemTitle.setText("#" + split[i]);
                                        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        // Margins of 10 pixels to the right and top keep chips
                                        // apart in the flow.
                                        params.rightMargin = 10;
                                        params.topMargin = 10;
                                        newView.setLayoutParams(params);
                                        flowLayout.addView(newView);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

    }


    /**
     * Sends the current mMessage as the chat's message, or an empty string when it is null or
     * empty. On success it redraws the chips from the reply, the same way initData does. If the
     * returned Message is empty, nothing is redrawn, so the earlier chips stay on screen.
     */
    private void changeItemInfo() {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("message", TextUtils.isEmpty(mMessage) ? "" : mMessage));
        // The "tmp" parameter carries the current time in milliseconds.
        values.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(fid, cid, values, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if (ret == 1) {
                    if (chat != null && !TextUtils.isEmpty(chat.Message)) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMessage = chat.Message;
                                final String[] split = mMessage.split("#");
                                flowLayout.removeAllViews();
                                for (int i = 0; i < split.length; i++) {
                                    if (!TextUtils.isEmpty(split[i])) {
                                        LayoutInflater inflater = LayoutInflater.from(mActivity);
                                        View newView = inflater.inflate(R.layout.flowlayout_item, null);
                                        final int finalPosition = i;
                                        newView.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                // Uses the same removal rule as in initData, but
                                                // leaves the chip in place until the reply's redraw
                                                // drops it. Each long-press here calls
                                                // changeItemInfo again, costing one more round trip.
                                                mMessage = mMessage.contains("#" + split[finalPosition]) ? mMessage.replace("#" + split[finalPosition], "") : mMessage.replace(split[finalPosition], "");
                                                changeItemInfo();
                                                return true;
                                            }
                                        });
                                        TextView tvItemTitle = (TextView) newView.findViewById(R.id.tv_item_title);
                                        tvItemTitle.setText("#" + split[i]);
                                        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.rightMargin = 10;
                                        params.topMargin = 10;
                                        newView.setLayoutParams(params);
                                        flowLayout.addView(newView);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Wires the add button and the text watcher; init calls it once, after the views exist.
     */
    private void initListener() {
        tvAddContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> values = NameValue.list();
                // Builds the new message by appending '#' and the trimmed input. With mMessage
                // "#music" and input " golf " it sends "#music#golf"; with no mMessage it sends
                // just "#golf".
                String message = TextUtils.isEmpty(mMessage) ? new StringBuilder().append("#").append(edtInterestMessage.getText().toString().trim()).toString() : new StringBuilder().append(mMessage).append("#").append(edtInterestMessage.getText().toString().trim()).toString();
                values.add(new NameValue("message", message));
                final Long l = System.currentTimeMillis();
                values.add(new NameValue("tmp", l));
                ChatProxy.getInstance().chatApi(fid, cid, values, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> list) {
                        if (ret == 1) {
                            if (chat != null && !TextUtils.isEmpty(chat.Message)) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMessage = chat.Message;
                                        final String[] split = mMessage.split("#");
                                        flowLayout.removeAllViews();
                                        // The input is cleared only after the server accepts the
                                        // new message, so a failed send keeps the typed text.
                                        edtInterestMessage.getText().clear();
                                        for (int i = 0; i < split.length; i++) {
                                            if (!TextUtils.isEmpty(split[i])) {
                                                LayoutInflater inflater = LayoutInflater.from(mActivity);
                                                View newView = inflater.inflate(R.layout.flowlayout_item, null);
                                                final int finalPosition = i;
                                                newView.setOnLongClickListener(new View.OnLongClickListener() {
                                                    @Override
                                                    public boolean onLongClick(View v) {
                                                        mMessage = mMessage.contains("#" + split[finalPosition]) ? mMessage.replace("#" + split[finalPosition], "") : mMessage.replace(split[finalPosition], "");
                                                        changeItemInfo();
                                                        return true;
                                                    }
                                                });
                                                TextView tvItemTitle = (TextView) newView.findViewById(R.id.tv_item_title);
                                                tvItemTitle.setText("#" + split[i]);
                                                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                params.rightMargin = 10;
                                                params.topMargin = 10;
                                                newView.setLayoutParams(params);
                                                flowLayout.addView(newView);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
        edtInterestMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add button is visible only while the trimmed text is non-empty, so typing
                // only spaces keeps it hidden.
                if (edtInterestMessage.getText().toString().trim().length() > 0) {
                    tvAddContent.setVisibility(View.VISIBLE);
                } else {
                    tvAddContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}
