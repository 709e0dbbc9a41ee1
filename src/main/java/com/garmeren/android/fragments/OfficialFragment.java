/*
 * Shows an event's page inside a child RoomFragment. The event ID comes from the arguments; the
 * event is fetched, then the profile of its account, whose Address yields the room ID. On the UI
 * thread configView adds the room fragment, and once its view exists fills it with the event's
 * address, phone, cover, host photo, description, map marker and toolbar. Nothing is shown if
 * either request fails or the address cannot be parsed. The map controller and action bar helper
 * are created late, so every lifecycle method checks them for null before forwarding pause,
 * resume, low memory, save and destroy.
 */
package com.garmeren.android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OfficialFragment extends Fragment implements EventFragment, ChatIdsFragment {
    /**
     * Also written directly by newInstance so it is usable before onCreate reads the arguments.
     */
    private Long eventId;
    private Event mEvent;
    /**
     * Parsed from the owner's profile address in loadEvent and used only when the room fragment is
     * created.
     */
    private Long roomId;
    private TextView addressView;
    private View addressBtn;
    private TextView phoneView;
    private View phoneBtn;
    private ImageView themeView;
    private ImageView iconView;
    private TextView descriptionView;
    private FrameLayout mapContainer;
    private RoomFragment roomFragment;
    private View mRoomView;
    /**
     * Null until configView runs and MapProxy returns a controller.
     */
    public MapController mMapController;
    /**
     * Kept from onCreateView because the map view is built later, after the network calls finish.
     */
    private Bundle savedInstanceState;
    /**
     * Created only once the event has loaded, hence the null checks in onResume and onDestroy.
     */
    private EventActionBarHelper actionBarHelper;

    public OfficialFragment() {

    }

    /**
     * eventId is saved in the arguments and read back in onCreate, so a fragment the system
     * recreates keeps it.
     */
    public static OfficialFragment newInstance(Long eventId) {
        OfficialFragment fragment = new OfficialFragment();
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        fragment.setArguments(args);
        fragment.eventId = eventId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Null when the arguments lack the key.
            eventId = (Long) getArguments().getSerializable("eventId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        // This layout provides fragment_container, where configView later adds the room fragment.
        View rootView = inflater.inflate(R.layout.activity_container, container, false);
        EventBus.getBus().register(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, because configView needs the
        // fragment_container view.
        loadEvent();
    }

    private void loadEvent() {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // ret is a field of the callback; any other result, a null event or a detached
                // fragment stops here, and the page stays empty.
                if (ret == 1 && event != null && getActivity() != null) {
                    mEvent = event;
                    actionBarHelper = new EventActionBarHelper(getActivity(), mEvent);
                    // The owner ID is made positive before the lookup, e.g. AccountID -42 requests
                    // profile 42; the inner callback's event is that profile, not the outer event.
                    UserProxy.getInstance().getProfile(Math.abs(mEvent.AccountID), true, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1 && event != null) {
                                try {
                                    // The first seven characters are dropped and the rest is read
                                    // as a number, e.g. "abcdefg12345" gives 12345. A shorter,
                                    // null or non-numeric address throws, is caught, and
                                    // configView is never called.
                                    roomId = Long.valueOf(event.Address.substring(7));
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            configView();
                                        }
                                    });
                                } catch (Exception e) {
                                    // invalid address format
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    private void configView() {
        // All view wiring waits for onFragmentCreated because the views belong to the room
        // fragment's layout.
        roomFragment = RoomFragment.newExternalInstance(1037556L, roomId, new RoomFragment.OnFragmentCreatedListener() {
            @Override
            public void onFragmentCreated(View view) {
                mRoomView = view;
                addressView = (TextView) mRoomView.findViewById(R.id.address_text_view);
                addressView.setText(!TextUtils.isEmpty(mEvent.Address) ? mEvent.Address : "");
                addressBtn = mRoomView.findViewById(R.id.address_layout);
                addressBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a geo URI such as "geo:52.5,13.4" in whatever app handles
                        // ACTION_VIEW.
                        Uri uri = Uri.parse("geo:" + mEvent.getLat() + "," + mEvent.getLng());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(intent);
                    }
                });
                phoneView = (TextView) mRoomView.findViewById(R.id.phone_text_view);
                // The visible text prefers Phone, while the tag that gets dialled prefers
                // PhoneStr, so with both set the number shown and the number dialled can differ.
                phoneView.setText(!TextUtils.isEmpty(mEvent.Phone) ? mEvent.Phone : mEvent.PhoneStr);
                phoneView.setTag(!TextUtils.isEmpty(mEvent.PhoneStr)?mEvent.PhoneStr:mEvent.Phone);
                phoneBtn = mRoomView.findViewById(R.id.phone_layout);
                phoneBtn.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onClick(View v) {
                        // From API 23 on, the call is placed only when the runtime permission
                        // check returns true; older versions grant it at install.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (SystemUtil.requestCallPhonePermission(getActivity())) {
                                SystemUtil.callPhone(getActivity(), phoneView.getTag().toString());
                            }
                        } else {
                            SystemUtil.callPhone(getActivity(), phoneView.getTag().toString());
                        }
                    }
                });
                themeView = (ImageView) mRoomView.findViewById(R.id.cover_image_view);
                iconView = (ImageView) mRoomView.findViewById(R.id.host_photo_view);
                descriptionView = (TextView) mRoomView.findViewById(R.id.description_view);
                mapContainer = (FrameLayout) mRoomView.findViewById(R.id.item_map_container);

                actionBarHelper.loadView(view);
                if (!TextUtils.isEmpty(mEvent.CoverUrl)) {
                    // The cover URL is signed first, then resized to the screen width by the
                    // view's layout height and centre-cropped.
                    Picasso.with(getContext()).
                            load(TransferMgr.signUrl(mEvent.CoverUrl)).resize(SystemUtil.getScreenWidth(getActivity()), themeView.getLayoutParams().height).
                            centerCrop().into(themeView);
                } else {
                    // With no cover the image is hidden rather than left blank.
                    themeView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(mEvent.HostPhotoUrl)) {
                    // Unlike the cover, this URL is loaded unsigned.
                    Picasso.with(getContext()).load(mEvent.HostPhotoUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).
                            centerCrop().into(iconView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // If the photo fails, FaceLoader draws a fallback into the same view
                            // from the owner's short name and a colour taken from the positive
                            // account ID.
                            FaceLoader.load(getContext(), Math.abs(mEvent.AccountID), Util.getShortName(mEvent.FirstName, mEvent.LastName), Util.getBackgroundColor(Math.abs(mEvent.AccountID)), iconView.getLayoutParams().width, iconView);
                        }
                    });
                }
                if (!TextUtils.isEmpty(mEvent.Description)) {
                    descriptionView.setText(mEvent.Description);
                }
                // A null controller skips the map, toolbar and app bar setup entirely.
                mMapController = MapProxy.generateController(getActivity());
                if (mMapController != null) {
                    mMapController.setMapEventCallback(new MapEventCallback() {
                        @Override
                        public void callback(MapPoint point) {

                        }

                        @Override
                        public void callback(List<MapPoint> vehicles) {

                        }

                        @Override
                        public void onLocationChanged(double latitude, double longitude, double speed, float orientation) {

                        }

                        @Override
                        public void onLocationChanged(List<MapPoint> children) {

                        }

                        @Override
                        public void onInitComplete() {
                            // The marker is set only after the map reports that it is ready; the
                            // event's Log field supplies the longitude and DeviceName the title.
                            MapPoint point = new MapPoint();
                            point.id = mEvent.ID;
                            point.lat = mEvent.Lat;
                            point.lng = mEvent.Log;
                            point.radius = mEvent.Radius;
                            point.title = mEvent.DeviceName;
                            point.descripteion = mEvent.Description;
                            point.type = 2;
                            mMapController.setPoint(point);
                        }
                    });
                    FrameLayout.LayoutParams mapContainerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    // Receives the state saved by onSaveInstanceState through the bundle kept in
                    // onCreateView.
                    mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState, ThemeUtils.getColortabForeValue(getActivity()), false),  mapContainerLayoutParams);
                    actionBarHelper.configTopPanelUI(false);
                    actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
                    ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) mRoomView.findViewById(R.id.toolbar));
                    View appBar = mRoomView.findViewById(R.id.app_bar);
                    ViewGroup.LayoutParams appBarParams = appBar.getLayoutParams();
                    // The app bar grows by the action bar size, e.g. 200px plus 56px gives 256px.
                    appBarParams.height += actionBarHelper.getActionBarSize();
                }
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap sends the ":" command for this event. When at least one chat comes
                        // back and the fragment is still attached, their IDs are copied into an
                        // array and playback opens on the UI thread.
                        EventProxy.getInstance().command(mEvent.ID,":",null,null,true,new CommandCallback() {
                            @Override
                            public void callback() {
                                if (ret == 1 && chats.size() > 0 && getActivity() != null) {
                                    final long[] ids = new long[chats.size()];
                                    for (int i = 0; i < chats.size(); i++) {
                                        ids[i] = chats.get(i).ID;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AutoPlayActivity.goPlay(getContext(), ids);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
        // commitAllowingStateLoss is used because this runs after network callbacks, possibly
        // after the state was saved, where a plain commit would throw.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_container, roomFragment).show(roomFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public long[] getChatDataIds() {
        // Always empty, whatever chats the event has.
        return new long[0];
    }

    @Override
    public Event getCurrentEvent() {
        // Null until loadEvent succeeds.
        return mEvent;
    }

    @Override
    public void onDestroy() {
        // Each part is released only if loading got far enough to create it.
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapController != null) {
            mMapController.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the map's state goes into the bundle; onCreateView later hands it back to
        // getMapView.
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }
}
