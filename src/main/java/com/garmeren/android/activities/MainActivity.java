package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.events.OpenDrawEvent;
import com.garmeren.android.fragments.DrawerMenuFragment;
import com.garmeren.android.fragments.MainConfigFragment;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.Apps;
import com.garmeren.module.ali.AliyunWebsocket;
import com.garmeren.module.aws.AwsWebsocket;
import com.garmeren.module.cupid.fragment.MainCupidFragment;
import com.garmeren.module.linglongcat.interfaces.FragmentBackListenner;
import com.garmeren.module.livegram.MainLivegramFragment;
import com.garmeren.module.team.MainTeamFragment;
import com.squareup.otto.Subscribe;

/**
 * Home screen opened by the splash and the login: hosts the main fragment of the config's app (with the team drawer on
 * its left when the config has one), and runs what the opening intent hands it (an action url, a notified item or a
 * channel). It closes when the user signs out, as the session's other screens do.
 */
public class MainActivity extends DefaultActivity {
    private FragmentBackListenner backListener;
    private boolean interception = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean teams = AppConfiguration.get().ltMenu > 0;
        setContentView(teams ? R.layout.activity_main : R.layout.activity_container);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mainFragment(teams)).commitAllowingStateLoss();
            if (teams)
                getSupportFragmentManager().beginTransaction().add(R.id.left_drawer, DrawerMenuFragment.newInstance()).commitAllowingStateLoss();
            startChannels();
        }
        handleIntent(getIntent());
        EventBus.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private static Fragment mainFragment(boolean teams) {
        if (Apps.LIVEGRAM.equals(AppConfiguration.get().APP))
            return MainLivegramFragment.newInstance();
        if (Apps.LIVECUPID.equals(AppConfiguration.get().APP))
            return MainCupidFragment.newInstance();
        return teams ? MainTeamFragment.newInstance() : MainConfigFragment.newInstance();
    }

    @Subscribe
    public void whenSignedOut(LogoutEvent event) {
        finish();
    }

    @Subscribe
    public void whenDrawerAsked(OpenDrawEvent event) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && event.direction == OpenDrawEvent.LEFT_DRAW && event.isSame(hashCode()))
            drawer.openDrawer(GravityCompat.START);
    }

    /** Results of what this screen started itself go to the main fragment (a fragment's own went to it in super). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >> 16 == 0)
            getSupportFragmentManager().findFragmentById(R.id.fragment_container).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String actionUrl = intent.getStringExtra("actionUrl");
        if (!TextUtils.isEmpty(actionUrl))
            ActivityHelper.executeActionCommand(this, null, actionUrl);
        else if (intent.getBooleanExtra("notification", false) && intent.getLongExtra("itemId", 0) > 0)
            ItemActivity.goActivity(this, intent.getLongExtra("eventId", 0), intent.getLongExtra("itemId", 0));
        else if (intent.getLongExtra("channelId", 0) > 0 && !showsChannel(intent.getLongExtra("channelId", 0)))
            EventTimelineActivity.goActivity(this, intent.getLongExtra("channelId", 0));
    }

    /** Brings the main screen's tab of the channel to the front, when it has one. */
    private boolean showsChannel(long channelId) {
        Fragment main = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return main instanceof ActivationFragment && ((ActivationFragment) main).activate(channelId) == ActivationFragment.Result.YES;
    }

    /**
     * Once signed in: the IM channel, and the push websocket of the profile's region (21 to 39 Aliyun, else AWS, as
     * MoreFragment closes them on sign-out) at the config's websocketUrl.
     */
    private void startChannels() {
        AppConfiguration config = AppConfiguration.get();
        if (config.ACCOUNT_ID == null || config.ACCOUNT_ID <= 0)
            return;
        IMService.connect(this);
        if (TextUtils.isEmpty(config.websocketUrl))
            return;
        if (config.profileRegion > 20 && config.profileRegion < 40) {
            AliyunWebsocket websocket = new AliyunWebsocket(this);
            websocket.init(config.websocketUrl);
            websocket.registerWebSocket(config.UDID, config.GID);
        } else {
            AwsWebsocket.newInstance(this).init(config.websocketUrl, config.UDID, String.valueOf(config.GID));
        }
    }

    public void setBackListener(FragmentBackListenner backListener) {
        this.backListener = backListener;
    }

    public void setInterception(boolean interception) {
        this.interception = interception;
    }

    @Override
    public void onBackPressed() {
        if (interception && backListener != null)
            backListener.onbackForward();
        else
            super.onBackPressed();
    }
}
