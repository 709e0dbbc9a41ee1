/*
 * A screen with an account id box and a next menu action. newInstance stores title, tid and
 * contractName in the arguments, so onCreate can restore them. The next action reads the id and
 * calls transfer, which shows a blocking progress dialog and sends the account id for tid through
 * ChatProxy.chatApi. The reply is handled on the UI thread: success finishes the host activity
 * with RESULT_OK, and any other result shows the error in a Snackbar.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * Gives the item tid to the account whose id the user enters. On success the screen closes with
 * RESULT_OK, so the caller reloads the item.
 */
public class TransferZodiacFragment extends Fragment {
    private String title;
    private long tid;
    private String contractName;
    private EditText accountBox;

    /**
     * Fields are set for immediate use and also copied into the arguments, which survive
     * recreation.
     */
    public static TransferZodiacFragment newInstance(String title, long tid, String contractName) {
        TransferZodiacFragment fragment = new TransferZodiacFragment();
        fragment.title = title;
        fragment.tid = tid;
        fragment.contractName = contractName;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("tid", tid);
        args.putString("contractName", contractName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            tid = args.getLong("tid");
            contractName = args.getString("contractName");
        }
        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(getContext());
        // With a null title, only the tid is shown.
        titleView.setText((title != null ? title + " " : "") + tid);
        accountBox = new EditText(getContext());
        // Number input, so the keyboard offers digits for parseLong.
        accountBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(titleView);
        layout.addView(accountBox);
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items the host added, so only the next action shows.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            String account = accountBox.getText().toString().trim();
            // An empty box does nothing but still consumes the click.
            if (TextUtils.isEmpty(account)) {
                return true;
            }
            transfer(Long.parseLong(account));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void transfer(long accountId) {
        final Activity activity = getActivity();
        final ProgressDialog dialog = new ProgressDialog(activity);
        // The dialog cannot be cancelled, so the user waits for the reply before acting again.
        dialog.setCancelable(false);
        dialog.show();
        List<NameValue> values = NameValue.list();
        // The target account is the only parameter added to the base list from NameValue.list().
        values.add(new NameValue("accountid", accountId));
        ChatProxy.getInstance().chatApi(null, tid, values, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                activity.runOnUiThread(() -> {
                    // The dialog is dismissed on both outcomes.
                    dialog.dismiss();
                    if (ret == 1) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        // A null error shows an empty Snackbar instead of failing.
                        Snackbar.make(accountBox, error != null ? error : "", Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
