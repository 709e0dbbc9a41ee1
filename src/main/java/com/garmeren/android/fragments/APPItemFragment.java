/*
 * Displays one Entry; when it is a Chat, the fragment fills its icon, title, appType and message,
 * turns its coordinates into an address, and wires three buttons that open its iOS, Android or web
 * path. If the Chat has a FileUrl, a comment list is fetched to find a page image for the top
 * banner, and the FileUrl image is also downloaded on a background thread into bmp. onClick
 * compresses bmp to PNG bytes and hands them, with the title and the chosen path, to
 * ContainerActivity. mItem must be set by newInstance before onCreateView, because initData reads
 * it.
 */
package com.garmeren.android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Use the {@link APPItemFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class APPItemFragment extends BaseItemFragment implements View.OnClickListener {


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param item the entry to show
     * @return A new instance of fragment APPItemFragment.
     */
    public static APPItemFragment newInstance(Entry item) {
        // The entry is passed through the mItem field, not the arguments Bundle, which stays
        // empty.
        APPItemFragment fragment = new APPItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = item;

        return fragment;
    }

    private ImageView imageTop;
    private ImageView imageApp;
    private ImageView location;
    private TextView apptitle;
    private TextView appCompany;
    private TextView appCount;
    private Button btnIOS;
    private Button btnAndroid;
    private Button btnWeb;
    private TextView address;
    /**
     * Set in initData only when the entry is a Chat; the dialog and button handlers read it.
     */
    private Chat mchat;
    /**
     * Filled from the first comment's PageUrl in the comment callback; used for the top image and
     * as its click target.
     */
    private String pageUrl;
    /**
     * Written by the background download thread and read in onClick; stays null until that
     * download succeeds.
     */
    private Bitmap bmp;

    public APPItemFragment() {
        // Required empty public constructor
    }


    /**
     * Binds every view, registers this fragment as listener of the three buttons, then fills the
     * views from mItem.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_appitem, container, false);
        imageTop = (ImageView) view.findViewById(R.id.image_app_fragment);
        imageApp = (ImageView) view.findViewById(R.id.image_app1_fragment);
        location = (ImageView) view.findViewById(R.id.location_image);
        apptitle = (TextView) view.findViewById(R.id.textView_apptitle_fragment);
        appCompany = (TextView) view.findViewById(R.id.textView_appcompany_fragment);
        appCount = (TextView) view.findViewById(R.id.textView_app_fragment);
        address = (TextView) view.findViewById(R.id.tv_address_fragment);
        btnIOS = (Button) view.findViewById(R.id.button_ios_appFragment);
        btnAndroid = (Button) view.findViewById(R.id.button_android_appFragment);
        btnWeb = (Button) view.findViewById(R.id.button_web_appFragment);
        // All three buttons share onClick here and are told apart by view id.
        btnIOS.setOnClickListener(this);
        btnAndroid.setOnClickListener(this);
        btnWeb.setOnClickListener(this);
        // Runs last, because initData sets text and listeners on the views bound above.
        initData(mItem);
        return view;
    }

    /**
     * A null entry fails the instanceof test, so nothing is filled and no listeners are set.
     */
    private void initData(Entry entry) {
        // For any non-Chat entry the views keep their layout defaults and the address and location
        // listeners are never attached.
        if (entry instanceof Chat) {
            mchat = (Chat) entry;

            // Icon load, comment lookup and bitmap download all start only when FileUrl is
            // non-empty.
            if (mchat.FileUrl != null && mchat.FileUrl.length() > 0) {
                Picasso.with(mActivity)
                        .load(mchat.FileUrl)
                        .into(imageApp);
                // Requests comments for this entry with 6, null, a flag, 10 and 1; the flag is
                // true when the chat's AccountID equals the configured ACCOUNT_ID.
                CommentProxy.getInstance().getList(entry.getFollowingId(), entry.getId(),
                        6, null, mchat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(),
                        10, 1, new CommentListCallback() {
                            @Override
                            public void callback(List<Comment> list) {
                                // Only the first comment is used, and only if its PageUrl is
                                // non-empty; an empty list leaves the top image unchanged.
                                if (list.size() > 0 && list.get(0).PageUrl != null && list.get(0).PageUrl.length() > 0) {
                                    pageUrl = list.get(0).PageUrl;
                                    // The image load and listener are posted to the UI thread,
                                    // since views may only be changed there.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Picasso.with(getContext())
                                                    .load(pageUrl)
                                                    .into(imageTop);
                                            imageTop.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Opens ContainerActivity with 4 and the pageUrl
                                                    // signed by TransferMgr.
                                                    ContainerActivity.go(getContext(), 4, TransferMgr.signUrl(pageUrl));
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                // Picasso's get() blocks the calling thread, so the download runs on its own
                // thread; the bitmap lands in bmp for onClick.
                new Thread() {
                    public void run() {
                        super.run();
                        try {
                            bmp = Picasso.with(getContext())
                                    .load(mchat.FileUrl)
                                    .get();
                        } catch (IOException e1) {
                            // On failure bmp stays null, and onClick then sends a zero-length byte
                            // array.
                            e1.printStackTrace();
                        }
                    }
                }.start();
            }
            // A missing appType extra shows as an empty string instead of null.
            appCompany.setText(mchat.getExtraInfo("appType") == null ? "" : mchat.getExtraInfo("appType"));
            // Title and message replace the layout text only when non-empty.
            if (mchat.getTitle() != null && mchat.getTitle().length() > 0) {
                apptitle.setText(mchat.getTitle());
            }
            if (mchat.Message != null && mchat.Message.length() > 0) {
                appCount.setText(mchat.Message);
            }
            // Reverse geocoding runs only for a valid coordinate pair; otherwise the unknow_planet
            // string is shown at once.
            if (Util.validateLocation(mchat.Lat, mchat.Log)) {
                GeocoderProxy proxy = new GeocoderProxy(getContext());
                proxy.searchAddressByGeo(mchat.Lat, mchat.getLng(), new SearchAddressCallback() {
                    @Override
                    public void callback(final boolean ok, final GpsLocation location) {
                        // The geocoder result is applied on the UI thread; a failed lookup and an
                        // empty address both fall back to unknow_planet.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ok) {
                                    address.setText(TextUtils.isEmpty(location.address) ? mActivity.getString(R.string.unknow_planet) : location.address);
                                } else {
                                    address.setText(mActivity.getString(R.string.unknow_planet));
                                }
                            }
                        });
                    }
                });
            } else {
                address.setText(mActivity.getString(R.string.unknow_planet));
            }
            // Tapping the address asks for confirmation, then opens a geo URI with ACTION_VIEW in
            // any app that handles it.
            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mchat!=null){
                        AlertDialog mapApp = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.map_app)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // For lat 31.2 and lng 121.5 this builds geo:31.2,121.5.
                                        Uri mUri = Uri.parse("geo:" + mchat.getLat() + "," + mchat.getLng());
                                        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                                        mActivity.startActivity(mIntent);
                                        dialog.dismiss();
                                    }
                                }).create();
                        // Touching outside the dialog closes it, the same as the cancel button.
                        mapApp.setCanceledOnTouchOutside(true);
                        mapApp.show();
                    }
                }
            });
            // The location icon opens the same confirmation dialog as the address text.
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mchat!=null){
                        AlertDialog mapApp = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.map_app)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri mUri = Uri.parse("geo:" + mchat.getLat() + "," + mchat.getLng());
                                        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                                        mActivity.startActivity(mIntent);
                                        dialog.dismiss();
                                    }
                                }).create();
                        mapApp.setCanceledOnTouchOutside(true);
                        mapApp.show();
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View view) {
        // An empty stream yields a zero-length array, which is what gets sent while bmp is null.
        ByteArrayOutputStream baos =new ByteArrayOutputStream();
        // the bitmap is loaded in the background and may not be ready yet
        if (bmp != null) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        }
        byte[] bytes = baos.toByteArray();

        // Each button passes 3, the title, one extra path (iOSPath, AndroidPath or WebPath) and
        // the image bytes; an empty title or null path is replaced by two spaces.
        if(view.getId() == R.id.button_ios_appFragment){
            ContainerActivity.go(getContext(), 3, (mchat.Title.length() == 0 ? "  " : mchat.Title),
                    (mchat.getExtraInfo("iOSPath") != null ? mchat.getExtraInfo("iOSPath") : "  "), bytes);
        }
        else if(view.getId()==R.id.button_android_appFragment){
            ContainerActivity.go(getContext(), 3, (mchat.Title.length() == 0 ? "  " : mchat.Title),
                    (mchat.getExtraInfo("AndroidPath") != null ? mchat.getExtraInfo("AndroidPath") : "  "),bytes);
        }
        else if(view.getId()==R.id.button_web_appFragment){
            // With an empty Title and no WebPath extra, the web button sends two spaces for both
            // title and path.
            ContainerActivity.go(getContext(), 3, (mchat.Title.length() == 0 ? "  " : mchat.Title),
                    (mchat.getExtraInfo("WebPath") != null ? mchat.getExtraInfo("WebPath") : "  "),bytes);
        }

    }

}
