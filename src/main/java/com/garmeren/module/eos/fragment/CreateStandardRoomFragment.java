/*
 * Collects the settings for a new room and hands them to the listener given to newInstance when
 * the user taps the "next" menu action. The settings are a name, a join type, a style, a toggle,
 * an optional location, a cover image and a message. onCreateView inflates the layout, seeds the
 * coordinates from AppConfiguration and runs init. init binds the views before attaching
 * listeners, then hides the style options until an asynchronous profile check may reveal them.
 * Results from the pin-map and photo-picker screens arrive in onActivityResult: new coordinates
 * rebuild the map, and a chosen photo is uploaded. Its download URL is kept in the cover view's
 * tag, which is what gets sent as the cover value.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.module.eos.control.EditStateCallBackListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CreateStandardRoomFragment extends Fragment {

    private Activity mActivity;
    EditStateCallBackListener callBackListener;

    private EditText edtGroupName;
    private EditText edtMessage;
    private RadioGroup rgpSetting;
    private Switch switchBtn;
    private LinearLayout locationContent;
    private Switch switchLacationBtn;
    private LinearLayout styleItem;
    private RadioGroup rgpControl;
    private FrameLayout mapContainer;
    private RelativeLayout mapAddressView;
    private View mapItem;
    private ImageView coverImageView;

    /**
     * Join mode chosen in rgpSetting, from 0 to 3; it stays 1 until the user changes that
     * selection.
     */
    private int type = 1;
    /**
     * Becomes 0 when the story option is checked in rgpControl, and 1 for any other checked id.
     */
    private int style = 1;
    /**
     * Boxed coordinates, first set from AppConfiguration in onCreateView and replaced by pin-map
     * results; they are sent only when the location switch is on.
     */
    private Double mLat;
    private Double mLng;

    /**
     * Assigned by newInstance; it must be non-empty for the next action to proceed, and it is also
     * embedded in the uploaded cover's file name.
     */
    String onChain;
    private String pvk;
    private View contentView;
    /**
     * Kept from onCreateView so that setMap, which can run much later, can pass it to the map
     * view.
     */
    private Bundle savedInstanceState;

    private MapController mMapController;

    /**
     * Both values are stored on fields of this instance rather than in an arguments Bundle.
     */
    public static CreateStandardRoomFragment newInstance(String onChain, EditStateCallBackListener callBackListener) {
        CreateStandardRoomFragment fragment = new CreateStandardRoomFragment();
        fragment.onChain = onChain;
        fragment.callBackListener = callBackListener;
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The context is stored only when it is an Activity; onCreate assigns mActivity again from
        // getActivity.
        if (activity instanceof Activity) {
            mActivity = (Activity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        contentView = inflater.inflate(R.layout.create_standard_room, container, false);
        // The map starts centred on the configured location until the user picks a pin.
        mLat = AppConfiguration.get().lat;
        mLng = AppConfiguration.get().lng;
        init();
        return contentView;
    }

    /**
     * initView has to come first, because the listeners and the styleItem call below read fields
     * that it assigns.
     */
    private void init() {
        initView();
        initListener();
        styleItem.setVisibility(View.GONE);
        initInfo();
    }

    private void initInfo() {
        // The profile arrives asynchronously, so the view update is posted to the UI thread before
        // any view is touched.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            if (event != null) {
                                // Style options are only shown for rank 1 profiles
                                if (event.Rank.intValue() == 1) {
                                    styleItem.setVisibility(View.VISIBLE);
                                } else {
                                    styleItem.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Each listener only updates a field or view state; the values are read when the next action
     * fires.
     */
    private void initListener() {

        rgpSetting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // For example, checking rbt_host sets type to 2, and checking rbt_auto_join sets
                // it to 0.
                if (checkedId == R.id.rbt_auto_join) {
                    type = 0;
                } else if (checkedId == R.id.rbt_confirm) {
                    type = 1;
                } else if (checkedId == R.id.rbt_host) {
                    type = 2;
                } else if (checkedId == R.id.rbt_host_agree) {
                    type = 3;
                }
            }
        });

        rgpControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbt_story) {
                    style = 0;
                } else {
                    style = 1;
                }
            }
        });

        switchLacationBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on shows the address view and builds a map; turning it off
                // only hides the view.
                if (isChecked) {
                    mapAddressView.setVisibility(View.VISIBLE);
                    setMap();
                } else {
                    mapAddressView.setVisibility(View.GONE);
                }
            }
        });

        mapItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen pin comes back through onActivityResult, which updates mLat and mLng.
                PinMapActivity.pinMap(mActivity);
            }
        });

        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked photo comes back through onActivityResult, where it is uploaded.
                PickPhotoActivity.pickPhoto(mActivity, 1);
            }
        });
    }


    /**
     * generateController may return null, and then no map is added. Of the callbacks, only
     * onInitComplete acts: it places a point at the current mLat and mLng.
     */
    private void setMap() {
        mMapController = MapProxy.generateController(mActivity);
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void callback(MapPoint point) {

                }

                @Override
                public void callback(List<MapPoint> points) {

                }

                @Override
                public void onLocationChanged(double latitude, double logitude, double accuracy, float bearing) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> list) {

                }

                @Override
                public void onInitComplete() {
                    // The point is built when the map finishes initialising, so it reflects the
                    // coordinates held at that moment.
                    MapPoint point = getMapPoint();
                    mMapController.setPoint(point);
                }
            });
            // The saved state and the themed foreground colour are passed through to the map
            // implementation.
            View mapView = mMapController.getMapView(mActivity, savedInstanceState, ThemeUtils.getColortabForeValue(mapContainer.getContext()), false);
            mapContainer.addView(mapView);

        }
    }

    private void initView() {
        edtGroupName = (EditText) contentView.findViewById(R.id.edt_group_name);
        rgpSetting = (RadioGroup) contentView.findViewById(R.id.rgp_setting);
        switchBtn = (Switch) contentView.findViewById(R.id.switch_btn);
        locationContent = (LinearLayout) contentView.findViewById(R.id.location_content);
        switchLacationBtn = (Switch) contentView.findViewById(R.id.switch_location_btn);
        styleItem = (LinearLayout) contentView.findViewById(R.id.style_item);
        rgpControl = (RadioGroup) contentView.findViewById(R.id.rgp_control);
        mapContainer = (FrameLayout) contentView.findViewById(R.id.map_container);
        mapAddressView = (RelativeLayout) contentView.findViewById(R.id.map_address_view);
        mapItem = contentView.findViewById(R.id.map_item);
        coverImageView = (ImageView)contentView.findViewById(R.id.cover_image_view);
        edtMessage = (EditText) contentView.findViewById(R.id.edt_message);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button behaves like the system back button.
        if (id == android.R.id.home) {
            mActivity.onBackPressed();
        } else if (id == R.id.action_next) {
            // Both a group name and onChain must be non-empty; otherwise a snackbar asks for the
            // name and the listener is not called.
            if (!TextUtils.isEmpty(edtGroupName.getText().toString()) && !TextUtils.isEmpty(onChain)) {
                // With location off, 0 and 0 are sent in place of the stored coordinates, and the
                // cover tag is sent as an empty string when no upload has succeeded.
                if (!switchLacationBtn.isChecked()) {
                    callBackListener.callback(edtGroupName.getText().toString(),
                            type,
                            style,
                            switchBtn.isChecked(),
                            0,
                            0, coverImageView.getTag() != null ? coverImageView.getTag().toString(): "",
                            edtMessage.getText() != null ? edtMessage.getText().toString() : "");
                } else {
                    // With location on, the stored mLat and mLng are sent, either the configured
                    // values or the last pin-map result.
                    callBackListener.callback(edtGroupName.getText().toString(),
                            type,
                            style,
                            switchBtn.isChecked(),
                            mLat,
                            mLng, coverImageView.getTag() != null ? coverImageView.getTag().toString(): "",
                            edtMessage.getText() != null ? edtMessage.getText().toString() : "");
                }

            } else {
                Snackbar.make(edtGroupName, mActivity.getString(R.string.tip_set_group_name), Snackbar.LENGTH_SHORT).show();
            }
        }
        // The super result is returned for every item, whether or not it was handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the previous coordinates and cover stay in
        // place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4) {
                // Each coordinate defaults to 0 when its extra is missing; the map is then rebuilt
                // around the new point.
                mLat = data.getDoubleExtra("lat", 0);
                mLng = data.getDoubleExtra("lng", 0);
                setMap();
            } else if (requestCode == 2) {
                // Only the first path of the returned photos array is used.
                String photos[] = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    final String path = photos[0];
                    // With an ACCOUNT_ID of 7, an onChain of abc and a time of 1000 ms, the key
                    // becomes flash/7/scabc-1000.jpg.
                    final String fileName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + onChain + "-" + System.currentTimeMillis() + ".jpg";
                    final TransferMgr transferMgr = new TransferMgr(mActivity);
                    // The upload runs asynchronously; both outcomes post their view changes back
                    // to the UI thread.
                    transferMgr.upload(fileName, path, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, final String eTag, final String key) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The URL is stored in the tag before the image loads, so the
                                    // next action can send it while Picasso is still fetching.
                                    String imagePath = transferMgr.getDownloadUrl(key);
                                    coverImageView.setTag(imagePath);
                                    // The image is resized to the cover view's layout width and
                                    // height and centre-cropped to fill it.
                                    Picasso.with(mActivity).load(imagePath)
                                            .resize(coverImageView.getLayoutParams().width,
                                                    coverImageView.getLayoutParams().height)
                                            .centerCrop().into(coverImageView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // A short scale animation runs only after the image
                                            // has actually loaded.
                                            new ImageScaleAnimation(coverImageView).start();
                                        }

                                        @Override
                                        public void onError() {
                                            // If the image fails to load, the tag is cleared so no
                                            // cover URL is sent, and the placeholder is restored.
                                            coverImageView.setTag(null);
                                            coverImageView.setImageResource(R.mipmap.bg_photo_vote);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            // An upload failure resets the cover the same way as a failed image
                            // load.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    coverImageView.setTag(null);
                                    coverImageView.setImageResource(R.mipmap.bg_photo_vote);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the map point from the current coordinates with a radius of 0.
     */
    private MapPoint getMapPoint() {
        MapPoint mapPoint = new MapPoint();
        mapPoint.lat = mLat;
        mapPoint.lng = mLng;
        mapPoint.radius = 0D;
        return mapPoint;
    }
}
