/*
 * Collects the media, location flag and link for the last form step, then posts them as a
 * FormStepThreeEvent. The image button opens a picture-or-video chooser and records which one was
 * chosen in currentChoose. The picker result stores the file path in path and in the button's tag,
 * and shows a preview. onResume redraws that preview from path, and a menu tap posts the event
 * only when the tag holds a path. The IS_SHOW_LIST argument decides whether the menu offers next
 * or done.
 */
package com.garmeren.module.market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.events.FormStepThreeEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FormStepThreeFragment extends Fragment {

    private ImageView pictureVideoSelectionBtn;
    private CheckBox locationCheckBox;
    private EditText linkEditBox;
    /**
     * Read from IS_SHOW_LIST; true shows the next action and false shows done.
     */
    private boolean next;
    /**
     * Path of the last picked file; onResume uses it to rebuild the preview.
     */
    private String path;
    /**
     * "photo" or "video", set before the picker launches; a result is applied only when it matches
     * this choice.
     */
    private String currentChoose;
    private FragmentActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_step_three, container, false);
        setHasOptionsMenu(true);
        next = getArguments().getBoolean("IS_SHOW_LIST");
        mActivity = getActivity();
        pictureVideoSelectionBtn = (ImageView) view.findViewById(R.id.picture_video_select_btn);
        locationCheckBox = (CheckBox) view.findViewById(R.id.location_check_box);
        linkEditBox = (EditText) view.findViewById(R.id.link_edit_box);

        initListener();


        return view;
    }

    private void initListener(){

        pictureVideoSelectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<NameValue> actions = new ArrayList<NameValue>();
                // Option values 1 and 2 are the action codes tested in onOptionSelected below.
                NameValue act = new NameValue(getString(R.string.picture), 1);
                NameValue act1 = new NameValue(getString(R.string.video), 2);
                actions.add(act);
                actions.add(act1);
                OptionListDialog.show(mActivity, actions, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int action) {
                        if (action == 1) {
                            currentChoose = "photo";
                            PickPhotoActivity.pickPhoto(mActivity, 1);
                        } else if (action == 2) {
                            currentChoose = "video";
                            PickVideoActivity.pickVideo(mActivity);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (next) {
            inflater.inflate(R.menu.menu_action_next, menu);
        } else {
            inflater.inflate(R.menu.menu_action_done, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This runs for whichever menu item is selected. A non-null tag means a file was picked,
        // and the tag's path is sent as the media.
        if(pictureVideoSelectionBtn.getTag() != null) {
            EventBus.getBus().post(new FormStepThreeEvent(pictureVideoSelectionBtn.getTag(), locationCheckBox.isChecked(), linkEditBox.getText().toString().trim()));
        }else{
            Snackbar.make(linkEditBox, R.string.choose_image_video, Snackbar.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Activity.RESULT_OK == resultCode){
            // 2: photo picker result, 10: video picker result
            if(requestCode == 2){
                String [] pickPhotoArray = data.getStringArrayExtra("photos");
                if(pickPhotoArray.length > 0) {
                    path = pickPhotoArray[0];
                    // A photo result arrives after "video" was chosen changes path but not the tag
                    // or the preview.
                    if(currentChoose != null && currentChoose.equals("photo")) {
                        pictureVideoSelectionBtn.setTag(path);
                        // Resizes to the button's layout width and height, so the layout must give
                        // it fixed dimensions for the resize to get usable values.
                        Picasso.with(mActivity).load(new File(path)).resize(pictureVideoSelectionBtn.getLayoutParams().width, pictureVideoSelectionBtn.getLayoutParams().height).centerCrop().into(pictureVideoSelectionBtn);
                    }
                }
            }else if(requestCode == 10){
                String [] pickVideoArray = data.getStringArrayExtra("videos");
                if(pickVideoArray.length > 0) {
                    path = pickVideoArray[0];
                    if(currentChoose != null && currentChoose.equals("video")) {
                        pictureVideoSelectionBtn.setTag(path);
                        Bitmap bmThumbnail;
                        // The preview is a small video thumbnail made from the file path.
                        bmThumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                        pictureVideoSelectionBtn.setImageBitmap(bmThumbnail);
                    }
                }
            }

        }
    }

    public static FormStepThreeFragment newInstance(boolean isShow) {
        FormStepThreeFragment fragment = new FormStepThreeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_SHOW_LIST", isShow);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any choice other than "photo" is treated as a video here, and both branches set the tag
        // again so it matches path.
        if(path != null && !TextUtils.isEmpty(currentChoose)) {
            if (currentChoose.equals("photo")) {
                pictureVideoSelectionBtn.setTag(path);
                Picasso.with(mActivity).load(new File(path)).resize(pictureVideoSelectionBtn.getLayoutParams().width, pictureVideoSelectionBtn.getLayoutParams().height).centerCrop().into(pictureVideoSelectionBtn);
            } else {
                pictureVideoSelectionBtn.setTag(path);
                Bitmap bmThumbnail;
                bmThumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                pictureVideoSelectionBtn.setImageBitmap(bmThumbnail);
            }
        }
    }
}
