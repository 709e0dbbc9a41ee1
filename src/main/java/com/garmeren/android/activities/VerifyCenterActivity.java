/*
 * Chooses which verification screen to show by loading the verify event, checking whether the user
 * belongs to the group named in its transfer info, and adding one fragment to fragment_container.
 * Group members get ManageVerifyFragment. For others, a command on the verify event runs, and its
 * returned chats decide between that event's SectionFragment and RequestVerifyFragment. Later
 * VerifyCenterEvent posts on the event bus swap in the verifying or verified section or refresh
 * the current one, and activity results are forwarded to whichever fragment is current.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.VerifyCenterEvent;
import com.garmeren.android.fragments.ManageVerifyFragment;
import com.garmeren.android.fragments.RequestVerifyFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

public class VerifyCenterActivity extends DefaultActivity {
    private ActionBar actionBar;
    /**
     * Current content fragment; replaced by dispatch and by bus events, and the target of
     * forwarded results.
     */
    private Fragment fragment;
    /**
     * Set once the verify event loads; its DeviceName titles the screen in the section branch.
     */
    private Event mEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_center);
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.verify));
        // Registered here and unregistered in onDestroy, so bus posts stop reaching this activity
        // once it is destroyed.
        EventBus.getBus().register(this);

        // A recreated activity keeps the fragment that the system restored.
        fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null)
            load();
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void load(){
        EventProxy.getInstance().getEvent(AppConfiguration.get().verifyId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Nothing is shown if loading fails or the event's group value is not a long.
                if(ret==1&&event!=null){
                    mEvent = event;
                    String gidStr = event.getTransferInfo("group");
                    if(Util.isLong(gidStr)){
                        ActivityHelper.isInGroup(VerifyCenterActivity.this,Long.parseLong(gidStr),new BaseCallback(){
                            @Override
                            public void callback() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A ret of 1 from the membership check selects the manager
                                        // view.
                                        if(ret==1){
                                            dispatch(true);
                                        } else {
                                            dispatch(false);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

    }

    private void dispatch(final boolean isManager){
        if(isManager){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment = ManageVerifyFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment)
                            .show(fragment).commitAllowingStateLoss();
                }
            });
        } else {
            // For non-members the command's result decides the view; when its ret is not 1, no
            // fragment is added.
            EventProxy.getInstance().command(AppConfiguration.get().verifyId, ":@", null, null, true, new CommandCallback(){

                @Override
                public void callback() {
                    if (this.ret == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any returned chat shows the verify event's section, titled with
                                // its device name; none shows the request form.
                                if (chats.size() > 0) {
                                    fragment = SectionFragment.getInstance(AppConfiguration.get().verifyId, null);
                                    setActionBarTitle(mEvent.DeviceName);
                                } else {
                                    fragment = RequestVerifyFragment.newInstance();
                                }

                                // commitAllowingStateLoss lets the add proceed even if the
                                // activity state was saved while the network calls ran.
                                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment)
                                        .show(fragment).commitAllowingStateLoss();
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe
    public void handleVerifyEvent(VerifyCenterEvent event) {
        if(event.action == VerifyCenterEvent.ACTION_ING){
            fragment = SectionFragment.getInstance(AppConfiguration.get().verifyingId, null);
        } else if (event.action == VerifyCenterEvent.ACTION_ED) {
            fragment = SectionFragment.getInstance(AppConfiguration.get().verifiedId, null);

        } else if (event.action == VerifyCenterEvent.ACTION_REFRESH) {
            // REFRESH reloads the current section in place and returns before any transaction.
            if (fragment != null && fragment instanceof SectionFragment) {
                ((SectionFragment) fragment).refreshView(true);
            }
            return;
        }
        // replace removes the previous fragment, unlike the add used on first load.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).show(fragment).commit();
    }

    /**
     * Posts the title change to the UI thread, so this can be called from a background callback.
     */
    public void eventLoaded(final Event event){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setActionBarTitle(event.DeviceName);
            }
        });

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the current fragment as well.
        if (this.fragment != null) {
            this.fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the screen from any context; no result is expected.
     */
    public static void goCenter(Context context){
        final Intent intent = new Intent(context, VerifyCenterActivity.class);
        context.startActivity(intent);
    }
}
