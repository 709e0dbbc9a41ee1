/*
 * Edits a two-part entry, a title and an organization, or a degree and a school when photoId is 7.
 * The entry is stored on a chat record as one "title at organization" message. Creation reads fid,
 * cid and photoId from the arguments and fetches the chat, filling both fields from the saved
 * message on the UI thread. Picking an options-menu item posts the joined message back through
 * chatApi. When ret is 1 it then posts WeprofileNeedRefreshEvent and finishes the activity held in
 * mActivity.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

public class ItemAboutOrganizationsFragment extends Fragment {
    private long fid;
    private long cid;
    /**
     * Host activity, set in onAttach and again in onCreateView; the network callbacks use it to
     * reach the UI thread and to finish.
     */
    private Activity mActivity;
    private List<String> mData;
    private TextView tvTitle;
    private TextView tvMessage;
    private EditText enterMessage;
    private EditText enterTitle;
    /**
     * 7 selects the education labels and placeholder; any other value keeps the layout's labels
     * and uses the work-history placeholder.
     */
    private int photoId;

    public static Fragment newInstance(long fid, long cid, int photoId) {

        ItemAboutOrganizationsFragment fragment = new ItemAboutOrganizationsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid", fid);
        bundle.putLong("cid", cid);
        bundle.putInt("photoId", photoId);
        fragment.setArguments(bundle);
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
        View view = inflater.inflate(R.layout.user_fix_fragment, null);
        mActivity = getActivity();
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        tvTitle = view.findViewById(R.id.tv_title);
        tvMessage = view.findViewById(R.id.tv_message);
        enterMessage = view.findViewById(R.id.enter_message);
        enterTitle = view.findViewById(R.id.enter_title);
        // Must run before the photoId check, since photoId is read from the arguments only inside
        // initData.
        init();
        if (photoId == 7) {
            tvTitle.setText("Degree(s)");
            tvMessage.setText("School");
            enterTitle.setHint("Enter a degree");
            enterMessage.setHint("Enter a university");
        }

        return view;
    }

    private void init() {
        initData();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected options item triggers the post, not only the done action.
        postItemInfo();
        return super.onOptionsItemSelected(item);
    }

    private void postItemInfo() {
        List<NameValue> list = NameValue.list();
        // Both fields must be non-blank: "Engineer" and "Acme" become "Engineer at Acme", while a
        // blank in either field sends a placeholder instead of partial text.
        if (!TextUtils.isEmpty(enterTitle.getText().toString().trim()) && !TextUtils.isEmpty(enterMessage.getText().toString().trim())) {
            list.add(new NameValue("message", enterTitle.getText().toString().trim() + " at " + enterMessage.getText().toString().trim()));
        } else {
            if (photoId == 7) {
                list.add(new NameValue("message", "Add your education"));
            } else {
                list.add(new NameValue("message", "Add your work history"));
            }
        }
        // Adds the current time in milliseconds under "tmp", so each request carries a different
        // value.
        list.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(fid, cid, list, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                // Only ret 1 refreshes and closes the screen; any other result leaves it open.
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                            mActivity.finish();
                        }
                    });
                }
            }
        });
    }


    private void initData() {
        Bundle bundle = getArguments();
        fid = bundle.getLong("fid", 0);
        cid = bundle.getLong("cid", 0);
        photoId = bundle.getInt("photoId", 0);
        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> list) {

                // Fields are filled only when ret is 1 and the message is non-empty; otherwise
                // they keep their hints.
                if (ret == 1) {
                    if (!TextUtils.isEmpty(chat.Message)) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // stored as "<title> at <organization>"
                                if (chat.Message.contains(" at ") && !chat.Message.equals("Add your education")) {
                                    // The limit of 2 splits at the first " at " only, so "Engineer
                                    // at Acme at Home" gives "Engineer" and "Acme at Home".
                                    String[] split = chat.Message.split(" at ", 2);
                                    enterTitle.setText(split[0]);
                                    enterMessage.setText(split[1]);
                                }
                            }
                        });

                    }
                }
            }
        });
    }

}
