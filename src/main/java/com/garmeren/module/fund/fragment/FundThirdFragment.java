/*
 * Lets the user pick the media for a fund item (a photo, a local video or a typed link) from an
 * option dialog, then records the result in coverPath and videoPath from onActivityResult and
 * updates the preview. A photo or a link sets coverPath and clears videoPath. A video sets
 * videoPath, clears coverPath, and then sets coverPath to a saved frame image. The host reads the
 * choice through the two getters, calls validateForm before submitting, and calls setApiParams to
 * add a remote cover URL to the request parameters.
 */
package com.garmeren.module.fund.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FundThirdFragment extends Fragment {
    //原始图片地址
    private String coverPath;
    /**
     * Non-null only after a video result; a later photo or link result clears it.
     */
    private String videoPath;
    private ImageView previewImageView;
    private View playIconView;
    /**
     * Set in onAttach when the context is an Activity, then overwritten in onCreateView; the
     * dialog and every picker launch from it.
     */
    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reassigned here so the field holds the current host even if onAttach received a
        // non-Activity context.
        mActivity = getActivity();
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_fund_third, container, false);

        playIconView = view.findViewById(R.id.play_icon_view);
        previewImageView = (ImageView) view.findViewById(R.id.preview_image_view);
        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onOptionSelected matches the index against the order of these three adds, so
                // reordering them changes which action each row runs.
                List<NameValue> items = NameValue.list();
                items.add(new NameValue("Photo", 0));
                items.add(new NameValue("Video", 1));
                items.add(new NameValue("Link", 2));

                // The cast requires the host to be a FragmentActivity, or a ClassCastException is
                // thrown on tap.
                OptionListDialog.show((FragmentActivity)mActivity, items, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int index) {
                        if (index == 0) {
                            PickPhotoActivity.pickPhoto(mActivity, 1);
                        } else if (index == 1) {
                            PickVideoActivity.pickVideo(mActivity);
                        } else if(index == 2) {
                            ContainerActivity.goForResult(mActivity, 9, 18, "Enter Link", "Enter Video URL", "", "");
                        }
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves the current choice and preview untouched.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 2){
                String[] filePaths = data.getStringArrayExtra("photos");
                // Only the first returned path is used; an empty array keeps the previous choice.
                if(filePaths.length > 0) {
                    coverPath = filePaths[0];
                    videoPath = null;
                    // centerCrop needs target dimensions, so the preview's layout width and height
                    // are passed to resize.
                    Picasso.with(getActivity())
                            .load(new File(coverPath))
                            .centerCrop()
                            .resize(previewImageView.getLayoutParams().width,
                                    previewImageView.getLayoutParams().height)
                            .into(previewImageView);
                    // A still photo has nothing to play, so the play icon is hidden.
                    playIconView.setVisibility(View.GONE);
                }
            } else if(requestCode == 10) {
                String[] filePaths = data.getStringArrayExtra("videos");
                if (filePaths.length > 0) {
                    videoPath = filePaths[0];
                    coverPath = null;

                    // With no argument, getFrameAtTime returns a representative frame of the
                    // video, which becomes the preview.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(videoPath);
                        Bitmap bitmap = mmr.getFrameAtTime();
                        if (null != bitmap) {
                            previewImageView.setImageBitmap(bitmap);
                        }

                        // The icon is shown even when no frame could be decoded.
                        playIconView.setVisibility(View.VISIBLE);

                        // The frame file sits beside the video with ".img" appended, e.g.
                        // /sdcard/a.mp4 becomes /sdcard/a.mp4.img.
                        String framePath = videoPath + ".img";
                        // If no frame could be read, bitmap is null and this line throws
                        // NullPointerException, which the RuntimeException catch absorbs, leaving
                        // coverPath empty.
                        ImageUtil.saveScaleImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), new File(framePath));
                        // Reached only when saving succeeded, so coverPath names an existing frame
                        // file.
                        coverPath = framePath;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            mmr.release();
                        } catch (Exception e) {

                        }
                    }
                }
            } else if(requestCode == 18){
                // The link text is stored as the cover unchanged; setApiParams forwards it only if
                // it starts with "http".
                String url = data.getStringExtra("text");
                coverPath = url;
                videoPath = null;

                // The preview image is not replaced, only the play icon is hidden.
                playIconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items added by the activity or other fragments from stacking with
        // the done action.
        menu.clear();
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setApiParams(List<NameValue> params) {
        if (!TextUtils.isEmpty(coverPath) && coverPath.startsWith("http")) {
            params.add(new NameValue("coverurl", coverPath));
        }
    }

    public String getCoverPath(){
        return coverPath;
    }

    public String getVideoPath(){
        return videoPath;
    }

    /**
     * Returns an empty string when the form is valid, otherwise the message to show, so callers
     * test it for emptiness.
     */
    public String validateForm() {
        String ret = "";
        if(TextUtils.isEmpty(coverPath)) {
            ret += "Please pick a photo or video";
        }
        return ret;
    }
}
