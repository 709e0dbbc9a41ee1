/*
 * Shows a bot video-list settings screen whose update-URL row is made visible when the given
 * userID equals the configured ACCOUNT_ID. Tapping the row opens a dialog: a URL that passes
 * verifyUrl is returned to the calling activity as the "url" extra with RESULT_OK and the activity
 * finishes, an empty entry returns an empty "url" the same way, and any other text shows a
 * Snackbar and leaves the dialog open.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BotVideoPlayListFragment extends Fragment {
    View contentView;
    private RelativeLayout updateAction;
    private Switch autoSwitch;
    private Activity mActivity;
    /**
     * Unboxed in initView, so it must be non-null by the time the view is built.
     */
    private Long userID;
    private String urlString;

    /**
     * userID is also kept in arguments, so it is restored if the fragment is recreated.
     */
    public static BotVideoPlayListFragment getInstance(Long userID) {
        BotVideoPlayListFragment fragment = new BotVideoPlayListFragment();
        // Set directly for immediate use and also stored in the arguments.
        fragment.userID = userID;
        Bundle args = new Bundle();
        args.putSerializable("userID", userID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_bot_videolist, container, false);
        mActivity = getActivity();
        if (getArguments() != null) {
            // Reading from the arguments gives the id back to a fragment the system rebuilt
            // without getInstance.
            userID = (Long) getArguments().getSerializable("userID");
        }
        initView(contentView);
        return contentView;
    }

    private void initView(View view) {
        updateAction = (RelativeLayout) view.findViewById(R.id.update_url_item);
        // Compares the unboxed values, since == on two Long objects would compare references; a
        // match makes the row visible.
        if (userID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            updateAction.setVisibility(View.VISIBLE);
        }
        updateAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUrlDialog();
            }
        });
        autoSwitch = (Switch) view.findViewById(R.id.switch_auto);
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        });
    }


    private void updateUrlDialog() {
        View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_event_add, null);
        final EditText urlEditText = (EditText) dialogView.findViewById(R.id.edt_name);
        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.tv_cancel);
        TextView confirmBtn = (TextView) dialogView.findViewById(R.id.tv_ok);


        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        builder.setView(dialogView);
        builder.create();
        // show() builds and displays its own dialog from the builder, and the dialog it returns is
        // the one the buttons dismiss.
        final AlertDialog alertDialog = builder.show();
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimmed, so "  " counts as empty and takes the delete path.
                urlString = urlEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(urlString) && verifyUrl(urlString)) {
                    Intent intent = new Intent();
                    intent.putExtra("url", urlString);
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    alertDialog.dismiss();
                    mActivity.finish();
                } else if (TextUtils.isEmpty(urlString)) {//delete
                    Intent intent = new Intent();
                    intent.putExtra("url", "");
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                } else {
                    Snackbar.make(urlEditText, R.string.please_edit_url, Snackbar.LENGTH_SHORT).show();
                }
            }

        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }

        });
    }

    /**
     * 验证是否是标准网址
     */
    public static boolean verifyUrl(String url) {
        String regex = "[a-zA-z]+://[^\\s]*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }
}
