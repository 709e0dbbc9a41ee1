/*
 * Shows the ways to look for new friends and turns each tap into a jump to another screen. The
 * screen offers a read-only search box, the user's own account ID, a QR code button, nearby
 * friends, phone contacts and a maybe-friends list. Every listener works through the host activity
 * held in mActivity. The QR button is the one asynchronous path: FaceLoader supplies the avatar
 * bitmap, which is compressed and handed on to ContainerActivity. onResume expects the host to be
 * a DefaultActivity so that it can set the title.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NewFriendsFragment extends Fragment {
    /**
     * Set in onAttach and again in onCreate from getActivity(); onAttach runs first, so the
     * listeners below always see a non-null reference after creation.
     */
    private Activity mActivity;

    public NewFriendsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Without this the fragment gets no onOptionsItemSelected calls, so the home arrow
        // handling below would never run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            this.mActivity =(Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_new_friends, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        EditText box = (EditText) rootView.findViewById(R.id.search_box);
        // With no key listener and no focus the box cannot take typing or raise the keyboard, so a
        // tap reaches the click listener and the box acts as a button.
        box.setKeyListener(null);
        box.setFocusable(false);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hint is the app name followed by " ID / Keyword"; the search starts with an
                // empty Entry list.
                SearchActivity.search(mActivity,getResources().getString(R.string.search),getResources().getString(R.string.app_name)+" ID / Keyword", 1037556L, new ArrayList<Entry>(), false);
            }
        });
        TextView appIdView = (TextView) rootView.findViewById(R.id.app_id_view);
        // Appending "" turns the numeric account ID into a string for the format argument.
        appIdView.setText(getString(R.string.add_friend_id, getString(R.string.app_name),AppConfiguration.get().ACCOUNT_ID+""));
        rootView.findViewById(R.id.my_qrcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final User host = UserProxy.getInstance().getHostUser();
                // The avatar is built from the host's short name, a random colour and a size of
                // 50dp converted to pixels for the current screen density.
                FaceLoader.load(getContext(),AppConfiguration.get().ACCOUNT_ID, Util.getShortName(host.FirstName, host.LastName), Util.getRandomColor(), Util.dip2px(getContext(),50), new FaceLoader.FaceHandler() {
                    @Override
                    public void handleBitmap(Bitmap headBitmap) {
                        ByteArrayOutputStream bitmapOutput = new ByteArrayOutputStream();
                        // JPEG at quality 80 is written to memory so that the avatar can travel to
                        // the next activity as a plain byte array.
                        headBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bitmapOutput);
                        byte[] headData = bitmapOutput.toByteArray();
                        ContainerActivity.go(getContext(), 3,host.getAccountName(), "caccount://"+ AppConfiguration.get().ACCOUNT_ID,headData);
                    }
                });
            }
        });
        rootView.findViewById(R.id.nearby_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The location goes as one "lat,lng" string; for example lat 52.5 and lng 13.4
                // give "52.5,13.4".
                ContentListActivity.goActivity(mActivity, getResources().getString(R.string.nearby_friends), 1464317L, AppConfiguration.get().lat+","+ AppConfiguration.get().lng, ":%5E");
            }
        });
        rootView.findViewById(R.id.contact_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //contact activity
                if(SystemUtil.requestContactPermission(mActivity)){
                    ContainerActivity.goContact(mActivity);
                }
            }
        });
        rootView.findViewById(R.id.maybe_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the nearby list, no location string is passed here.
                ContentListActivity.goActivity(mActivity, getResources().getString(R.string.maybe_friends), 1037556L, null, ":??");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DefaultActivity) mActivity).setActionBarTitle(getString(R.string.new_friends));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts like Back, but the super result is still returned, so the item is
        // not reported as consumed here.
        if(item.getItemId() == android.R.id.home){
            mActivity.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
