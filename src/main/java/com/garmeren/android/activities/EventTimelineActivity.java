/*
 * Opens one event by id, fetches it through EventProxy, and fills the event_timeline_view
 * container with a fragment picked from the event's kind and numeric fields, then sets up the
 * floating add button. Extras written by the goActivity launchers are read once in onCreate. The
 * fetched event is kept in a field that the forwarding, pinning and briefcase helpers, the button
 * handlers and the result handlers all read, so they rely on a load having finished. Results from
 * picker screens come back through onActivityResult, keyed by request code, and most become proxy
 * calls whose callbacks report success with a Snackbar, toast or dialog. The activity stays
 * registered on the app bus from onCreate to onDestroy and closes itself on a logout event.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.fragments.ChatIdsFragment;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.module.cupid.fragment.CollegeMapDetailFragment;
import com.garmeren.module.cupid.fragment.UserProfileDetailFragment;
import com.garmeren.module.fund.fragment.FundItemFragment;
import com.garmeren.module.market.RestaurantPlaceItemFragment;
import com.garmeren.module.shop.ShopUsItemFragment;
import com.garmeren.module.team.CreateTeamTask;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends DefaultActivity, from which it uses setActionBarTitle, actionRightBtn and the onRefresh
 * hook it overrides.
 */
public class EventTimelineActivity extends DefaultActivity {
    private static final String TAG = "EventTimelineActivity";
    private static final int MENU_RECOMMENDS = 0;
    private static final int MENU_SHARE = 1;
    private static final int MENU_FORWARD = 2;
    private static final int MENU_BRIEFCASE = 3;
    private static final int MENU_EDIT = 4;
    private static final int MENU_DELETE = 5;

    private static final int MENU_CREATE = 6;
    /**
     * Event being shown; null until the first fetch in loadEvent succeeds, and assigned nowhere
     * else. Every helper that reads event.ID assumes that fetch has happened.
     */
    private Event event;
    private TextView actionTitle;
    private String title;
    /**
     * Passed unchanged to TabFragment.getInstance; onCreate sets it to ":" when the launching
     * intent has no command extra.
     */
    private String command;
    /**
     * Read only by the gift dialog in loadEvent; lat and lng stay null unless the intent carries
     * these extras, as the lat/lng overload of goActivity does.
     */
    private Double lat;
    private Double lng;
    private ImageView recommondBtn;

    public ImageView actionBackBtn;
    /**
     * Fragment currently placed in event_timeline_view; onRefresh, onActivityResult and the play
     * buttons read it, and the play handlers cast it to ChatIdsFragment.
     */
    private Fragment mFragment;
    private FloatingActionButton addContentBtn;
    /**
     * Set only when loadEvent picks a SplitChannelFragment, so comparing mFragment to it tells
     * onActivityResult whether the split channel is showing.
     */
    private SplitChannelFragment upDownFragment;
    /**
     * Optional viewed id handed to TabFragment; null when the intent has no viewedId extra.
     */
    private Long mViewedID;
    /**
     * Support action bar cached in onCreate before loadEvent runs; loadEvent hides it first and
     * shows it again only for some event kinds.
     */
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_timeline);
        actionBar = getSupportActionBar();
        // Status bar tinting is switched on right after the layout is set; the manager is not kept
        // in a field.
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);

        addContentBtn = (FloatingActionButton) findViewById(R.id.add_content_float_btn);
        if (getIntent().hasExtra("title"))
            title = getIntent().getStringExtra("title");
        if (getIntent().hasExtra("viewedId")) {
            // The 0 default of getLongExtra is never used here, because the extra is known to
            // exist.
            mViewedID = getIntent().getLongExtra("viewedId", 0);
        }
        if (getIntent().hasExtra("command"))
            command = getIntent().getStringExtra("command");
        else
            command = ":";

        if(getIntent().hasExtra("lat"))
           lat =  getIntent().getDoubleExtra("lat",0.0);
        if(getIntent().hasExtra("lng"))
            lng =  getIntent().getDoubleExtra("lng",0.0);

        // A missing id falls back to 0 and is still sent to loadEvent.
        long eventId = getIntent().getLongExtra("id", 0);
        // The fragment is attached from the fetch callback inside loadEvent, not here.
        loadEvent(eventId);
        // Undone in onDestroy; while registered, a LogoutEvent posted on the bus reaches toLogout.
        EventBus.getBus().register(this);
    }



    /**
     * Fetches the event again, with the extra flag of getEvent set to true, and sets its cover
     * image as the background of event_timeline_view. Picasso's get() blocks until the image is
     * loaded, so the download runs on a new thread and only the setBackground call is posted back
     * with runOnUiThread. Nothing changes when the fetch fails, the cover URL is empty, or the
     * download throws IOException, which is only printed.
     */
    private void lodeBackground(){
        EventProxy.getInstance().getEvent(event.ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(!TextUtils.isEmpty(event.CoverUrl)){
                                    final Bitmap bitmap = Picasso.with(EventTimelineActivity.this).load(event.CoverUrl).get();
                                    if(bitmap != null){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The background goes on the same container that
                                                // loadEvent fills with the fragment.
                                                findViewById(R.id.event_timeline_view).setBackground(new BitmapDrawable(bitmap));
                                            }
                                        });
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }
            }
        });
    }

    private void setStatusBar(Bitmap bitmap){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup parent = (ViewGroup) window.getDecorView();
            View statusBarView = new View(window.getContext());
            int statusBarHeight = getStatusBarHeight(window.getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            statusBarView.setLayoutParams(layoutParams);
            statusBarView.setBackground(new BitmapDrawable(bitmap));
            parent.addView(statusBarView);
            actionBar.hide();
        }
    }

    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }


    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so bus events stop reaching the finished activity.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void toLogout(final LogoutEvent event) {
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, and the item still goes to the superclass handler,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        if (mFragment instanceof TabFragment) {
            ((TabFragment) mFragment).scrollTopRefresh();
        }
    }



    /**
     * True once the overlay permission prompt has been shown in this activity instance.
     */
    private boolean askedFloatWindow = false;
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result whose data carries handled=true is dropped before any handler, the split
        // channel fragment included.
        if(data != null && data.getBooleanExtra("handled",false))
            return;
        if (resultCode == Activity.RESULT_OK) {
            // When the split channel is current it gets every OK result first, and the
            // request-code chain below still runs afterwards; the final else skips it so an
            // unlisted code is not delivered twice.
            if (mFragment == upDownFragment)
                upDownFragment.onActivityResult(requestCode, resultCode, data);

            // Code 7 is the only one that uses every returned id; the ones below use just ids[0].
            if (requestCode == 7) {
                long[] ids = data.getLongArrayExtra("ids");
                forward2Room(ids);
            } else if (requestCode == 8) {
                long[] ids = data.getLongArrayExtra("ids");
                top2Room(ids[0]);

            } else if (requestCode == 5) {
                long[] ids = data.getLongArrayExtra("ids");
                forward2Channel(ids[0]);

            } else if (requestCode == 6) {
                long[] ids = data.getLongArrayExtra("ids");
                top2Channel(ids[0]);
            } else if (requestCode == 19) {
                long[] ids = data.getLongArrayExtra("ids");
                addToBriefcase(ids[0]);
            } else if (requestCode == 25) {
                String[] photos = data.getStringArrayExtra("photos");
                // Only the first picked photo is used, and an empty array does nothing; code 26
                // does the same with videos.
                if (photos.length > 0) {
                    String picurl = photos[0];
                    ChatFormActivity.doPictureForm(this, event.ID, picurl);
                }
            } else if (requestCode == 26) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    String videoUrl = videos[0];
                    ChatFormActivity.doShortVideoForm(this, event.ID, videoUrl);
                }
            }else if(requestCode == 45){
                // Code 45 creates a team named by the returned text and refreshes the tab list
                // once CreateTeamTask calls back.
                String teamName = data.getStringExtra("text");
                new CreateTeamTask(EventTimelineActivity.this, teamName, new CreateTeamTask.CreateCallback() {
                    @Override
                    public void callback(Event team) {
                        onRefresh();
                    }
                }).start();
            }else if (requestCode == 43 || requestCode == 40) {
                // Codes 43 and 40 share one request: the extra string is both parsed into the id
                // given to likeApi and sent as referenceid, and only the type differs, 65 for 43
                // and 69 for 40. For example, extra "17" with text "Rowing" posts title Rowing,
                // referenceid 17 and the matching type to likeApi with id 17.
                Long likingId = Long.parseLong(data.getStringExtra("extra"));
                List<NameValue> values = NameValue.list();
                values.add(new NameValue("title", data.getStringExtra("text")));
                if (requestCode == 43)
                    values.add(new NameValue("type", 65));
                else
                    values.add(new NameValue("type", 69));
                values.add(new NameValue("referenceid", data.getStringExtra("extra")));
                LikeProxy.getInstance().likeApi(likingId, null, values, new LikeCallback() {
                    @Override
                    public void callback(Like like) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failure is a ret other than 1 or a null like. On success the
                                // dialog's button refreshes the tab list, while closing it by
                                // touching outside does not refresh.
                                if (ret != 1 || like == null) {

                                    Toast.makeText(EventTimelineActivity.this, "Create failed", Toast.LENGTH_SHORT).show();
                                } else {
                                    AlertDialog dialog = new AlertDialog.Builder(EventTimelineActivity.this, R.style.GarmerenDialog)
                                            .setTitle(R.string.tips).setMessage(R.string.group_refresh_detail)
                                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    onRefresh();
                                                }
                                            }).create();
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();
                                }
                            }
                        });

                    }
                });
            } else {
                // Request codes that match nothing above are forwarded to the current fragment, if
                // there is one and it is not the split channel fragment, which has seen it above.
                if (mFragment != null && mFragment != upDownFragment)
                    mFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Sends the event to the briefcase picked under request code 19 through shareToFriend, passing
     * the negated picked id and the constant 1, and shows a Snackbar on success; failure shows
     * nothing.
     */
    private void addToBriefcase(Long id) {
        EventProxy.getInstance().shareToFriend(event.ID, -id, 1, new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(addContentBtn, R.string.add_into_briefcase, Snackbar.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * Posts the event's forward parameters as a chat into the picked channel; only success is
     * reported, on the UI thread.
     */
    private void forward2Channel(Long id) {
        ChatProxy.getInstance().chatApi(id, null, event.generateForwardParams(), new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(addContentBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    private void top2Channel(Long id) {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("address", "event://" + event.getId()));
        EventProxy.getInstance().eventApi(id, values, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    Snackbar.make(addContentBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Forwards the event to each picked room in turn. Every id is first resolved to its like
     * record, and the chat is posted to that record's FollowingID with a room value of the like's
     * own ID. Each id is handled on its own, so one failed lookup skips only that room, and no
     * outcome is reported.
     */
    private void forward2Room(long[] ids) {
        for (long id : ids) {
            LikeProxy.getInstance().getLike(id, new LikeCallback() {
                @Override
                public void callback(Like like) {
                    if (ret == 1) {
                        List<NameValue> values = EventTimelineActivity.this.event.generateForwardParams();
                        values.add(new NameValue("room", like.ID));
                        ChatProxy.getInstance().chatApi(like.FollowingID, null, values, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                            }
                        });
                    }
                }
            });
        }
    }


    private void top2Room(final Long id) {
        LikeProxy.getInstance().getLike(id, new LikeCallback() {
            @Override
            public void callback(Like like) {
                if (ret == 1 && like != null) {
                    List<NameValue> values = NameValue.list();
                    values.add(new NameValue("address", "event://" + EventTimelineActivity.this.event.getId()));
                    LikeProxy.getInstance().likeApi(like.FollowingID, like.ID, values, new LikeCallback() {
                        @Override
                        public void callback(Like like) {
                            if (ret == 1) {
                                Snackbar.make(addContentBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the event and then, on the UI thread, picks and attaches the body fragment and sets
     * up the add button. The action bar is hidden first and shown again only by the place, shop,
     * StartUp 80 and StartUp 23 branches, so a failed fetch leaves the bar hidden and no fragment
     * attached.
     */
    public void loadEvent(final Long id) {
        if (actionBar != null)
            actionBar.hide();
        EventProxy.getInstance().getEvent(id, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret != 1 || event == null) {
                    return;
                }
                // Stored before the UI work is posted, so the runnable and every helper called
                // later read the field rather than the callback parameter.
                EventTimelineActivity.this.event = event;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cover background is loaded only for homeStyle 302 on Lollipop or
                        // newer; lodeBackground reads event.ID, which the line above has just set.
                        if(AppConfiguration.get().homeStyle == 302) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                lodeBackground();
                        }
                        // Marks the options menu invalid so it is rebuilt now that the event is
                        // known.
                        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                        // Branches are tested in order and the first match wins; for example, a
                        // place event that is also a fund shows FundItemFragment.
                        if (EventTimelineActivity.this.event.isFund()) {
                            mFragment = FundItemFragment.getInstance(EventTimelineActivity.this.event.ID);
                        } else if (EventTimelineActivity.this.event.isPlace()) {
                            actionBar.show();
                            actionRightBtn.setVisibility(View.VISIBLE);
                            setActionBarTitle(EventTimelineActivity.this.event.DeviceName);
                            // Within places, Type 1 with OriginalID 1 to 4 gets the restaurant
                            // view with the bar hidden again, and any other place gets the split
                            // channel.
                            if (EventTimelineActivity.this.event.Type == 1) {
                                if(EventTimelineActivity.this.event.OriginalID == 1 || EventTimelineActivity.this.event.OriginalID == 2
                                        || EventTimelineActivity.this.event.OriginalID == 3 || EventTimelineActivity.this.event.OriginalID == 4) {
                                    actionBar.hide();
                                    mFragment = RestaurantPlaceItemFragment.newInstance(EventTimelineActivity.this.event);
                                }else{
                                    upDownFragment = SplitChannelFragment.newInstance(EventTimelineActivity.this, EventTimelineActivity.this.event.ID,
                                            EventTimelineActivity.this.event.DeviceName, 0,EventTimelineActivity.this.event.getFollowingId().longValue());
                                    mFragment = upDownFragment;
                                }
                            } else {
                                upDownFragment = SplitChannelFragment.newInstance(EventTimelineActivity.this, EventTimelineActivity.this.event.ID,
                                        EventTimelineActivity.this.event.DeviceName, 0,EventTimelineActivity.this.event.getFollowingId().longValue());
                                mFragment = upDownFragment;
                            }
                        } else if(EventTimelineActivity.this.event.isShopUs()){
                            actionBar.show();
                            setActionBarTitle(EventTimelineActivity.this.event.DeviceName);
                            mFragment = ShopUsItemFragment.newInstance(EventTimelineActivity.this.event);
                        } else if(EventTimelineActivity.this.event.StartUp == 80 && (EventTimelineActivity.this.event.Rank == 205 || EventTimelineActivity.this.event.Rank == 200)){
                            setActionBarTitle(EventTimelineActivity.this.event.DeviceName);
                            actionBar.show();
                            actionRightBtn.setVisibility(View.VISIBLE);

                            upDownFragment = SplitChannelFragment.newInstance(EventTimelineActivity.this, EventTimelineActivity.this.event.ID,
                                    EventTimelineActivity.this.event.DeviceName, 0,EventTimelineActivity.this.event.getFollowingId().longValue());
                            mFragment = upDownFragment;
                        } else if(EventTimelineActivity.this.event.StartUp == 23){
                            if(actionBar != null)
                              actionBar.show();
                            // appProfile is boxed, so it is null-checked before the comparison
                            // with 70, which unboxes it.
                            if(AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile == 70)
                                mFragment = UserProfileDetailFragment.newInstances(EventTimelineActivity.this.event.ID);
                            else {
                                // The map detail takes a list, here holding only this event, plus
                                // the argument 1.
                                List<Event> events = new ArrayList<>();
                                events.add( EventTimelineActivity.this.event);
                                mFragment = CollegeMapDetailFragment.newInstance(events,1);
                            }
                        } else {
                            // Every other event gets the tab view. Its onSelected callback is the
                            // only caller of configFloatButton and passes the event of the
                            // selected tab.
                            mFragment = TabFragment.getInstance(EventTimelineActivity.this.event.ID, mViewedID, command, new TabFragment.OnTabEventLoaded() {
                                @Override
                                public void onLoaded(Event event) {
                                }

                                @Override
                                public void onSelected(Event event) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            configFloatButton(event);
                                        }
                                    });

                                }
                            });
                        }
                        // Replaced, so a fragment restored when the activity is recreated goes; it
                        // lost the callbacks given here.
                        getSupportFragmentManager().beginTransaction().replace(R.id.event_timeline_view, mFragment).show(mFragment).commit();
                        // For events that are not broadcasts, the button drops a gift on the geo
                        // channel and is hidden elsewhere. Broadcast events leave it untouched
                        // here and rely on configFloatButton.
                        if(!EventTimelineActivity.this.event.isBroadcast()){
                            // Compared as long values because both ids are boxed Longs, where ==
                            // would compare references.
                            if(AppConfiguration.get().geoId != null && AppConfiguration.get().geoId.longValue() == EventTimelineActivity.this.event.ID.longValue()){
                                addContentBtn.setVisibility(View.VISIBLE);
                                addContentBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AlertDialog.Builder(EventTimelineActivity.this, R.style.GarmerenDialog).setMessage(R.string.drop_a_gift_here)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    // Confirm opens the gift form at the place this
                                                    // screen was opened for.
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        DropGiftActivity.goEdit(EventTimelineActivity.this, lat, lng);
                                                    }})
                                                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                });
                            } else {
                                addContentBtn.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Decides the floating button for the event of the selected tab: hidden, an add button, or a
     * play-all button. When the host is not fresh and the SDK is 18 or newer, the choice between
     * add and play waits for ActivityHelper.checkEventCanPost. Otherwise the play button is shown
     * straight away unless the event has iPlay.
     */
    private void configFloatButton(final Event event) {
        // On the geo channel the button drops a gift, as loadEvent set it; its pages leave it so.
        if (AppConfiguration.get().geoId != null && AppConfiguration.get().geoId.longValue() == EventTimelineActivity.this.event.ID.longValue())
            return;

        // The first test already catches events that are not broadcasts, so the middle test
        // reduces to having liveTo. For example, a broadcast with audioOnly or with liveTo hides
        // the button, and only a broadcast with neither goes on.
        if (!event.isBroadcast() || (event.isBroadcast() && event.hasTransferInfo("liveTo")) || event.hasTransferInfo("audioOnly")) {
            addContentBtn.setVisibility(View.GONE);
            return;
        }

        if(!UserProxy.getInstance().isHostFresh() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            ActivityHelper.checkEventCanPost(this, event, new AddContentDialog.AddCallback() {
                @Override
                public void callback(final boolean added, final Event checkedEvent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the check reports added, the button becomes an add cross whose
                            // click opens the streaming sheet or the post flow.
                            if(added){
                                addContentBtn.setImageResource(R.mipmap.add_cross_white);
                                addContentBtn.setVisibility(View.VISIBLE);
                                addContentBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Streaming actions let the user choose between live camera and screen cast
                                        if("8".equals(event.getTransferInfo("actionId")) || "9".equals(event.getTransferInfo("actionId"))
                                                || "10".equals(event.getTransferInfo("actionId")))
                                            showDialog(event);
                                        else
                                            ActivityHelper.goPost(EventTimelineActivity.this, event);
                                    }
                                });
                            } else {
                                // The play button needs a ChatIdsFragment to supply the chat ids,
                                // so any other fragment, as well as iPlay or a non-broadcast
                                // event, hides it.
                                if(event.hasTransferInfo("iPlay") || !event.isBroadcast() || mFragment == null || !(mFragment instanceof ChatIdsFragment)){
                                    addContentBtn.setVisibility(View.GONE);
                                    return;
                                }
                                addContentBtn.setImageResource(R.mipmap.broadcast_play_white);
                                // With homeStyle 302 the button keeps its earlier visibility,
                                // though its icon and click handler still change.
                                if (AppConfiguration.get().homeStyle != 302)
                                    addContentBtn.setVisibility(View.VISIBLE);
                                addContentBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AutoPlayActivity.goPlay(EventTimelineActivity.this, ((ChatIdsFragment) mFragment).getChatDataIds());
                                    }
                                });
                            }

                        }
                    });
                }
            });
        } else {
            // Without the post check, the play button shows for every broadcast that passed the
            // tests above and lacks iPlay.
            if (event.hasTransferInfo("iPlay")) {
                addContentBtn.setVisibility(View.GONE);
            } else {
                addContentBtn.setImageResource(R.mipmap.broadcast_play_white);
                addContentBtn.setVisibility(View.VISIBLE);
                addContentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AutoPlayActivity.goPlay(EventTimelineActivity.this, ((ChatIdsFragment) mFragment).getChatDataIds());
                    }
                });
            }
        }
    }

    /**
     * Shows a sheet with Live, ScreenCast and cancel choices for a streaming event. Live opens the
     * normal post flow, and ScreenCast starts screen broadcasting with the event's actionId.
     */
    private void showDialog(final Event event) {

        View v = LayoutInflater.from(this).inflate(
                R.layout.stream_to_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.dialog_background);
        TextView pic_tv = (TextView) v.findViewById(R.id.select_pic_poollive);
        TextView video_tv = (TextView) v.findViewById(R.id.select_Video_poollive);
        TextView abolish_tv = (TextView) v.findViewById(R.id.select_abolish_poollive);

        // The layout's two option labels are replaced in code with Live and ScreenCast.
        pic_tv.setText("Live");
        video_tv.setText("ScreenCast");

        dialog.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        final int cMakeBottom = getWindowManager().getDefaultDisplay().getHeight();
        lp.y = cMakeBottom;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The attributes are changed in place and applied with onWindowAttributesChanged before
        // show, so the dialog opens full width with the new y offset.
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        pic_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityHelper.goPost(EventTimelineActivity.this,event);
                dialog.dismiss();
            }
        });
        video_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first ScreenCast tap without overlay permission offers the system overlay
                // settings and returns with the sheet still open. After that, askedFloatWindow
                // lets later taps go on even if the permission is still missing.
                if (!askedFloatWindow && !SystemUtil.canFloatWindow(EventTimelineActivity.this)) {
                    new android.app.AlertDialog.Builder(EventTimelineActivity.this, R.style.GarmerenDialog)
                            .setTitle(R.string.tips).setMessage(R.string.tip_allow_popup_float_window)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    // Request code 35 matches no case in onActivityResult, so an
                                    // OK result from the settings screen is delivered only to the
                                    // current fragment.
                                    startActivityForResult(intent, 35);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();
                    askedFloatWindow = true;
                    return;
                }
                // actionId is 8, 9 or 10 here, because configFloatButton opens this sheet only for
                // those values, so parseInt gets a plain number.
                ScreenRecordActivity.goBroadcast(EventTimelineActivity.this,event.ID,Integer.parseInt(event.getTransferInfo("actionId")));
                dialog.dismiss();
            }
        });
        abolish_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 13) {
            if (ContextCompat.checkSelfPermission(EventTimelineActivity.this, android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(EventTimelineActivity.this, android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                AddContentDialog.show(EventTimelineActivity.this, event);
            }
        }
    }

    public void eventLoaded(Event event) {
    }


    /**
     * Each overload fills the extras that onCreate reads: id always, and title, viewedId, command
     * or lat/lng as given. An unset command becomes ":" and unset lat and lng stay null.
     */
    public static void goActivity(Context context, Long eventId) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", eventId);
        context.startActivity(intent);
    }

    public static void goActivity(Context context, Long eventId, String title) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", eventId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void goActivity(Context context, Long eventId, String title, String command) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", eventId);
        intent.putExtra("title", title);
        intent.putExtra("command", command);
        context.startActivity(intent);
    }

    public static void goActivity(Context context, Long eventId, Long viewedID, String title, String command) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", eventId);
        intent.putExtra("viewedId", viewedID);
        intent.putExtra("title", title);
        intent.putExtra("command", command);
        context.startActivity(intent);
    }

    /**
     * The only launcher that sets lat and lng, which the geo channel's gift dialog passes to
     * DropGiftActivity.
     */
    public static void goActivity(Context context, Long eventId, Double lat,Double lng) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", eventId);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        context.startActivity(intent);
    }
}
