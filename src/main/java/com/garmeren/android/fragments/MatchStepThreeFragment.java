/*
 * Third step of a match form: it collects an eggs text and either a typed RTMP link or a local
 * video picked through PickVideoActivity, then posts them on the app event bus as a
 * MatchFormStepThreeEvent. A radio group decides which source panel is visible and which value is
 * read. The picked video path is stored as the tag of the select button, where the menu handler
 * finds it later. The menu shows either a next or a done action depending on the isShowList
 * argument, so the fragment must be built through newInstance.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.events.MatchFormStepThreeEvent;

public class MatchStepThreeFragment extends Fragment {

    private EditText eggsEditBox;
    private EditText rtmpLink;
    private ImageView videoSelect;
    /**
     * Host activity, set in onAttach and again in onCreate; it is passed to the video picker.
     */
    private Activity mActivity;
    private String path;
    private LinearLayout llLink, llVideo;
    private RadioButton rbnLinkRtmp, rbnLocalVideo;
    /**
     * Copied from the isShowList argument: true inflates the next menu, false the done menu.
     */
    private boolean next;

    public MatchStepThreeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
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
        View root = inflater.inflate(R.layout.fragment_match_step_three, container, false);
        setHasOptionsMenu(true);
        // Needs the arguments bundle that newInstance sets; a fragment created without it has null
        // arguments here.
        next = getArguments().getBoolean("isShowList");
        eggsEditBox = root.findViewById(R.id.eggs_content_edit_box);
        RadioGroup rgChoose = root.findViewById(R.id.rg_choose_data);
        rtmpLink = root.findViewById(R.id.link_content_edit_box);
        videoSelect = root.findViewById(R.id.video_select_btn);
        llLink = root.findViewById(R.id.ll_link);
        llVideo = root.findViewById(R.id.ll_video);
        rbnLinkRtmp = root.findViewById(R.id.rbn_link_rtmp);
        rgChoose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The RTMP choice shows the link panel; any other radio button shows the video
                // panel instead.
                if (checkedId == rbnLinkRtmp.getId()) {
                    llLink.setVisibility(View.VISIBLE);
                    llVideo.setVisibility(View.GONE);
                } else {
                    llLink.setVisibility(View.GONE);
                    llVideo.setVisibility(View.VISIBLE);
                }
            }
        });
        videoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //选取本地视频
                PickVideoActivity.pickVideo(mActivity);
            }
        });
        // Checked after the listener is attached, so the listener runs and the link panel starts
        // visible with the video panel hidden.
        rbnLinkRtmp.setChecked(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (next) {
            if ("poollive".equals(AppConfiguration.get().APP))
                inflater.inflate(R.menu.menu_action_next_poollive, menu);
            else
                inflater.inflate(R.menu.menu_action_next, menu);
        } else {
            if ("poollive".equals(AppConfiguration.get().APP))
                inflater.inflate(R.menu.menu_action_done_poollive, menu);
            else
                inflater.inflate(R.menu.menu_action_done, menu);

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String link;
        // The link depends on the chosen source: the trimmed RTMP text when that button is
        // checked, otherwise the picked video path from the button tag, or empty if no video has
        // been picked yet.
        if (rbnLinkRtmp.isChecked()) {
            link = this.rtmpLink.getText().toString().trim();
        } else if (videoSelect.getTag() != null) {
            link = videoSelect.getTag().toString().trim();
        } else {
            link = "";
        }
        // Posts only when the eggs text and the link are both non-empty. The last argument tells
        // receivers whether the link is an RTMP address or a local path. An empty eggs text gets
        // its own message first, even when the link is empty too.
        if (!TextUtils.isEmpty(eggsEditBox.getText().toString().trim()) && !TextUtils.isEmpty(link)) {
            EventBus.getBus().post(new MatchFormStepThreeEvent(eggsEditBox.getText().toString().trim(), link, rbnLinkRtmp.isChecked()));
        } else if (TextUtils.isEmpty(eggsEditBox.getText().toString().trim())) {
            Snackbar.make(eggsEditBox, R.string.egg, Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(eggsEditBox, R.string.info, Snackbar.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result with request code 10 is handled. The picker returns its choices
        // as a string array under videos, and only the first entry is used.
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            String[] data = intent.getStringArrayExtra("videos");
            if (data.length > 0) {
                path = data[0];
                // onOptionsItemSelected reads this tag as the link, so a new pick replaces the
                // earlier one.
                videoSelect.setTag(path);
                // Shows a micro-size thumbnail of the chosen video on the select button.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                videoSelect.setImageBitmap(bitmap);
            }
        }
    }

    public static MatchStepThreeFragment newInstance(boolean isShowList) {
        MatchStepThreeFragment fragment = new MatchStepThreeFragment();
        Bundle args = new Bundle();
        args.putBoolean("isShowList", isShowList);
        fragment.setArguments(args);
        return fragment;
    }
}
