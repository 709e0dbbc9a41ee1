/*
 * Screen for composing a moment before it is sent: it shows a preview of a local image and takes a
 * message, an optional link and two switches, then hands them off over the app event bus.
 * newInstance stores the image path and the MomentToSendEvent both in fields and in the arguments
 * Bundle, and onCreateView falls back to the Bundle only when a field is still null. Tapping send
 * posts a StoryProgressEvent and then a StoryEditResultEvent built from the current view state.
 * The link comes from a dialog whose input must pass verifyUrl.
 */
package com.garmeren.android.fragments.story;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.story.MomentToSendEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MomentSendFragment extends Fragment {

    private View mContentView;
    private ImageView actionbar_back_btn;
    private EditText edit_message;
    private ImageView image_video;
    private RelativeLayout rel_link;
    private TextView tv_link;
    private Switch switch_location, switch_lock_private;
    private Button btn_send;

    /**
     * Last text entered in the link dialog, set on every OK tap whether or not it passes
     * validation.
     */
    private String urlString;

    private String imageUrl;
    private MomentToSendEvent momentToSendEvent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // An instance from newInstance already has both fields; an instance recreated by the
            // system has them null and restores them here, the event through Gson from its JSON
            // string.
            if (imageUrl == null)
                imageUrl = args.getString("imageUrl");
            if (momentToSendEvent == null)
                momentToSendEvent = new Gson().fromJson(args.getString("momentToSendEvent"), MomentToSendEvent.class);
        }
        mContentView = inflater.inflate(R.layout.fragment_send_moment, container, false);
        initView(mContentView);
        return mContentView;
    }

    private void initView(View view) {
        actionbar_back_btn = (ImageView) view.findViewById(R.id.actionbar_back_btn);
        actionbar_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        edit_message = (EditText) view.findViewById(R.id.edit_message);
        image_video = (ImageView) view.findViewById(R.id.image_video);
        // The image value is a plain file path, so the file scheme is prefixed for Picasso to load
        // it from disk.
        Picasso.with(getActivity()).load("file://" + imageUrl).into(image_video);
        rel_link = (RelativeLayout) view.findViewById(R.id.rel_link);
        tv_link = (TextView) view.findViewById(R.id.tv_link);
        rel_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUrlDialog();
            }
        });
        switch_location = (Switch) view.findViewById(R.id.switch_location);
        switch_lock_private = (Switch) view.findViewById(R.id.switch_lock_private);
        btn_send = (Button) view.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new StoryProgressEvent());
                // The result takes the trimmed message, the image path, an empty string in the
                // fourth slot, the video path from momentToSendEvent, the trimmed link or an empty
                // string, and the two switch states; for example a link label of only spaces trims
                // to empty, so an empty string is sent.
                EventBus.getBus().post(new StoryEditResultEvent(momentToSendEvent.action,
                        edit_message.getText().toString().trim(), imageUrl, "",
                        momentToSendEvent.videoPath, TextUtils.isEmpty(tv_link.getText().toString().trim()) ? "" : tv_link.getText().toString().trim(),
                        switch_location.isChecked(), switch_lock_private.isChecked()));
            }
        });
    }

    /**
     * Fields are set and also put in arguments (momentToSendEvent as JSON), so a system-recreated
     * fragment gets them back; momentToSendEvent must not be null when send is tapped.
     */
    public static MomentSendFragment newInstance(String imageUrl, MomentToSendEvent momentToSendEvent) {
        MomentSendFragment fragment = new MomentSendFragment();
        fragment.imageUrl = imageUrl;
        fragment.momentToSendEvent = momentToSendEvent;
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        args.putString("momentToSendEvent", new Gson().toJson(momentToSendEvent));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the link dialog; OK accepts only a non-empty string that verifyUrl matches, writes it
     * into tv_link and closes the dialog, while any other input leaves the dialog open and shows a
     * Snackbar.
     */
    private void updateUrlDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_event_add, null);
        final EditText edt_name = (EditText) dialogView.findViewById(R.id.edt_name);
        TextView tv_cancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) dialogView.findViewById(R.id.tv_ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
        builder.setView(dialogView);
        builder.create();
        // The dialog returned by show is the one the buttons dismiss.
        final AlertDialog dialog = builder.show();
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlString = edt_name.getText().toString().trim();
                if (!TextUtils.isEmpty(urlString) && verifyUrl(urlString)) {
                    dialog.dismiss();
                    tv_link.setText(urlString);
                } else {
                    Snackbar.make(edt_name, R.string.please_edit_url, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static boolean verifyUrl(String urlString) {
        String regex = "[a-zA-z]+://[^\\s]*";
        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(urlString);
        return mat.matches();
    }
}
