/*
 * Collects a category, subcategory and keyword from three text fields and, when the done action in
 * the options menu is picked, sends them through ChatProxy as a type-43 chat entry for one event.
 * newInstance puts the event id both in the arguments and in the field. onCreateView reads it back
 * from the arguments, so a recreated fragment keeps it. When the callback's ret is 1 the hosting
 * activity finishes; any other result shows a retry toast.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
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
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

public class AppMusicFragment extends Fragment {
    private EditText edtCategory;
    private EditText edtSub;
    private EditText edtKeyword;
    private Activity mActivity;
    /**
     * Stays 0 until newInstance sets it or onCreateView finds it in the arguments.
     */
    private long eventId = 0;

    public static Fragment newInstance(long eventId) {
        Fragment fragment = new AppMusicFragment();
        Bundle args = new Bundle();
        // A fragment recreated by the system is built without newInstance, so the id has to come
        // back from these arguments.
        args.putLong("eventId", eventId);
        fragment.setArguments(args);
        ((AppMusicFragment) fragment).eventId = eventId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_app_music, container, false);
        // Without this call onCreateOptionsMenu is never invoked, and the done action would not
        // exist.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // The default is the current field value, so an arguments bundle without the key keeps
            // whatever newInstance stored.
            eventId = getArguments().getLong("eventId", eventId);
        }
        mActivity = getActivity();
        edtCategory = contentView.findViewById(R.id.edt_category);
        edtSub = contentView.findViewById(R.id.edt_sub);
        edtKeyword = contentView.findViewById(R.id.edt_keyword);
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        if (action == R.id.action_done) {
            // The fields are checked in screen order and the check stops at the first blank one.
            // Trimming makes whitespace-only input count as blank, and the snackbar is anchored to
            // the field that failed.
            if (TextUtils.isEmpty(edtCategory.getText().toString().trim())) {
                Snackbar.make(edtCategory, "Please enter Category...", Snackbar.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(edtSub.getText().toString().trim())) {
                Snackbar.make(edtSub, "Please enter SubCategory...", Snackbar.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(edtKeyword.getText().toString().trim())) {
                Snackbar.make(edtKeyword, "Please enter Keyword...", Snackbar.LENGTH_SHORT).show();
            } else {
                // The values are trimmed again here, so what is sent is exactly what passed the
                // checks above.
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("title", edtCategory.getText().toString().trim()));
                nameValues.add(new NameValue("message", edtSub.getText().toString().trim()));
                nameValues.add(new NameValue("extrainfo", edtKeyword.getText().toString().trim()));
                // Every entry sent from this screen carries this fixed type value.
                nameValues.add(new NameValue("type", 43));
                ChatProxy.getInstance().chatApi(eventId, null, nameValues, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        // Finishing the activity and showing a toast are UI work, so both are
                        // posted to the UI thread instead of running on the thread that delivered
                        // the callback.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a ret of 1 counts as success. On any other value the screen
                                // stays open with the entered text, so the user can press done
                                // again.
                                if (ret == 1) {
                                    mActivity.finish();
                                } else {
                                    Toast.makeText(mActivity.getApplicationContext(),"Failed,Please try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
