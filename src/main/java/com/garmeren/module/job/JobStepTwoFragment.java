/*
 * Second step of the job form: it takes an optional price, an optional photo or video, and a
 * required map location, and posts them as a JobStepTwoEvent when a menu action is tapped. Picked
 * media and the map pin come back through onActivityResult. That method stores the media path as
 * the preview button's tag and the coordinates in mLat and mLng. currentChoose, set when an option
 * is picked, decides whether a returned path is applied. The NEXT argument only chooses between
 * the next and done menus.
 */
package com.garmeren.module.job;

import android.app.Activity;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JobStepTwoFragment extends Fragment {
    private TextView addressContent;
    private EditText priceEditBox;
    private View contentView;
    private FragmentActivity mActivity;
    /**
     * Request code for the map pin; results with this code carry lat and lng extras.
     */
    private static final int REQUEST_CODE = 20;
    private RelativeLayout picVideo;
    private ImageView pictureVideoSelectionBtn;
    private RelativeLayout locationSetting;
    private String path;
    /**
     * Either "photo" or "video", set when an option is picked and checked when a media result
     * returns.
     */
    private String currentChoose;
    private boolean next;
    /**
     * 0.0 means no location has been picked yet; onResume shows the address only when both values
     * are non-zero.
     */
    private Double mLat = 0.0, mLng = 0.0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateView sets mActivity again from getActivity, so either source fills it.
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_job_step_two, container, false);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here, so instances should be created through
        // newInstance.
        next = getArguments().getBoolean("NEXT");
        mActivity = getActivity();
        priceEditBox = (EditText) contentView.findViewById(R.id.price_edit_box);
        picVideo = (RelativeLayout) contentView.findViewById(R.id.pic_video_layout);
        locationSetting = (RelativeLayout) contentView.findViewById(R.id.location_setting);
        pictureVideoSelectionBtn = (ImageView) contentView.findViewById(R.id.pic_video_select_btn);
        addressContent = (TextView) contentView.findViewById(R.id.address_content);
        initListener();
        return contentView;
    }

    private void initListener() {
        picVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<NameValue> typeList = new ArrayList<>();
                NameValue photoItem = new NameValue(getString(R.string.picture), 1);
                NameValue videoItem = new NameValue(getString(R.string.video), 2);
                typeList.add(photoItem);
                typeList.add(videoItem);
                OptionListDialog.show(mActivity, typeList, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int pos) {
                        if (pos == 1) { // Picture Option clicked
                            currentChoose = "photo";
                            PickPhotoActivity.pickPhoto(mActivity, 1);
                        } else if (pos == 2) { // Video option clicked
                            currentChoose = "video";
                            PickVideoActivity.pickVideo(mActivity);
                        }
                    }
                });
            }
        });
        locationSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult under REQUEST_CODE.
                PinMapActivity.pinMap(mActivity, REQUEST_CODE);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // next shows the "next" action and otherwise "done" is shown; both are handled by
        // onOptionsItemSelected.
        if (next) {
            inflater.inflate(R.menu.menu_action_next, menu);
        } else {
            inflater.inflate(R.menu.menu_action_done, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item reaches this check, so nothing is posted until Util.validateLocation
        // accepts the coordinates.
        if (Util.validateLocation(mLat, mLng)) {
            if (!TextUtils.isEmpty(priceEditBox.getText().toString().trim())) {
                // The ".00" pattern with US symbols gives two decimals with a dot in any locale,
                // e.g. "12.5" formats to "12.50" and "0.5" to ".50", which parseFloat still reads.
                DecimalFormat df = new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US));
                // Input that is not a number is refused with a message.
                float priceFlt;
                try {
                    priceFlt = Float.parseFloat(priceEditBox.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Snackbar.make(addressContent, R.string.price_error_two, Snackbar.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                // Parses the two-decimal string back: input 7 becomes "7.00", then 7.0, and then
                // 700 cents.
                float priceFloat = Float.parseFloat(df.format(priceFlt));
                // Rounding to the nearest cent keeps float error from costing a cent.
                int price = Math.round(priceFloat * 100);
                // The price is sent as whole cents in text. The media value is the picked path
                // from the button's tag, or empty.
                EventBus.getBus().post(new JobStepTwoEvent(String.valueOf(price), pictureVideoSelectionBtn.getTag() != null ? pictureVideoSelectionBtn.getTag().toString() : "", mLat, mLng));
            } else {
                // An empty price still posts, with "" as the price.
                EventBus.getBus().post(new JobStepTwoEvent("", pictureVideoSelectionBtn.getTag() != null ? pictureVideoSelectionBtn.getTag().toString() : "", mLat, mLng));
            }
        } else {
            Snackbar.make(addressContent, R.string.location_required, Snackbar.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // A result with code 2 carries a "photos" array. Only the first path is used, and only
            // when photo was the last choice.
            if (requestCode == 2) {
                String photos[] = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    path = photos[0];
                    if (currentChoose != null && currentChoose.equals("photo")) {
                        pictureVideoSelectionBtn.setTag(path);
                        // Loads the picked file resized to the button's layout width and height
                        // and center-cropped.
                        Picasso.with(mActivity)
                                .load(new File(path))
                                .resize(pictureVideoSelectionBtn.getLayoutParams().width, pictureVideoSelectionBtn.getLayoutParams().height)
                                .centerCrop()
                                .into(pictureVideoSelectionBtn);
                    }
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    path = videos[0];
                    // Only the video option, which sets currentChoose first, starts request 10,
                    // and JobFormActivity passes results only to the step two it made.
                    if (currentChoose.equals("video")) {
                        pictureVideoSelectionBtn.setTag(path);
                        // A micro-size thumbnail of the video is used as the preview image.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                        pictureVideoSelectionBtn.setImageBitmap(bitmap);
                    }
                }
            } else if (requestCode == REQUEST_CODE) {
                // lat and lng are read as Double extras and shown as text, e.g. "Lat:1.5Lng:2.5".
                Bundle bundle = data.getExtras();
                mLat = (Double) bundle.get("lat");
                mLng = (Double) bundle.get("lng");
                addressContent.setText("Lat:" + mLat + "Lng:" + mLng);
            }
        }
    }

    /**
     * NEXT true shows the next action; false shows done.
     */
    public static JobStepTwoFragment newInstance(boolean next) {
        JobStepTwoFragment fragment = new JobStepTwoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("NEXT", next);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the saved location again each time the fragment resumes. A location with either
        // coordinate exactly 0 is not shown.
        if (mLng != 0.0 && mLat != 0.0) {
            addressContent.setText("Lat:" + mLat + "Lng:" + mLng);
        }
    }
}
