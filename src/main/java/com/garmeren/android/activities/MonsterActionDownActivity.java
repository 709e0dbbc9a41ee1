/*
 * Shows a screen where the user picks one of an event's chats from a paged list and sends it with
 * a map location and optional points. newInstance stores the Event in a static field and puts the
 * coordinates in the intent. onCreate reads both, builds the pager and the map, and centres the
 * map on the coordinates. getEvent then loads the event by its collect id, runs its command and
 * fills entryList and the adapter. The Done menu item or either OK button calls downAction, which
 * posts the current page's chat to chatApi and closes the screen on some results.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.monster.MonsterAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the click listener of both OK buttons, so either button runs the same downAction
 * as the Done menu item.
 */
public class MonsterActionDownActivity extends DefaultActivity implements View.OnClickListener {

    private HVViewPager mPageView;

    private Button okBadge, okSale;
    private EditText editBadge, editSale;
    /**
     * Holds the chats in pager order, so downAction can index it with the pager's current item; it
     * stays empty until getEvent's command callback fills it.
     */
    private List<Chat> entryList = new ArrayList<>();
    private ViewGroup mapContainer;
    private MapController mMapController;
    /**
     * Static, so it outlives a single activity instance, and each newInstance call replaces it for
     * the next launch.
     */
    private static Event mEvent;
    //地理位置
    private Double mlat, mlng;
    /**
     * Parsed from the event's "collectId" transfer info and left null when that key is absent;
     * both the adapter and getEvent receive it.
     */
    private Long mEventId;
    /**
     * Written by the page listener on every scroll and selection; downAction reads the pager's
     * current item instead.
     */
    private int mPosition = 0;
    private List<ImageView> imageViews = new ArrayList<>();
    private MonsterAdapter monsterAdapter;
    private ImageView imgLeft, imgRight;

    /**
     * Command string sent by getEvent: the event's "ICMD" transfer info, or ":" when that key is
     * absent.
     */
    String icmd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monster_action_down);

        // mEvent is a static set by newInstance before the activity starts; launching this
        // activity any other way leaves it null and the activity closes here.
        if (mEvent == null) {
            finish();
            return;
        }
        // Long.valueOf throws NumberFormatException if the stored value is not a whole number.
        if (mEvent.hasTransferInfo("collectId"))
            mEventId = Long.valueOf(mEvent.getTransferInfo("collectId"));
        // A StartUp of 78 sets the monster title, and 79 sets the pet title and hides both point
        // rounds; any other value keeps the layout's default title.
        if (mEvent.StartUp.intValue() == 78) {
            setActionBarTitle(getString(R.string.Place_monster));
        } else if (mEvent.StartUp.intValue() == 79) {
            setActionBarTitle(getString(R.string.Place_pet));
            findViewById(R.id.round_sale).setVisibility(View.GONE);
            findViewById(R.id.round_badge).setVisibility(View.GONE);
        }

        // Both coordinates fall back to 0 when the extras are missing.
        if (getIntent() != null) {
            mlat = getIntent().getDoubleExtra("lat", 0);
            mlng = getIntent().getDoubleExtra("lng", 0);
        }

        editBadge = (EditText) findViewById(R.id.edit_badge_points);
        editSale = (EditText) findViewById(R.id.edit_sale_points);

        okBadge = (Button) findViewById(R.id.btn_ok_badge);
        okBadge.setOnClickListener(this);
        okSale = (Button) findViewById(R.id.btn_ok_sale);
        okSale.setOnClickListener(this);

        mapContainer = (ViewGroup) findViewById(R.id.map_container);
        mPageView = (HVViewPager) findViewById(R.id.pager_view);
        mPageView.setSwipeOrient(1);
        mPageView.noScroll(true);
        imgLeft = (ImageView) findViewById(R.id.img_left);
        // The arrow images move the pager one page left or right through arrowScroll.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPageView.arrowScroll(View.FOCUS_LEFT);
            }
        });

        imgRight = (ImageView) findViewById(R.id.img_right);
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPageView.arrowScroll(View.FOCUS_RIGHT);
            }
        });
        // The adapter starts empty and receives its chats later through appendData in getEvent.
        monsterAdapter = new MonsterAdapter(mPageView, this, mEventId);
        mPageView.setAdapter(monsterAdapter);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The map controller has to exist before setLocation and the lifecycle forwards use it;
        // savedInstanceState goes to the map view so it can restore its state.
        mMapController = MapProxy.generateController(this);
        mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState, ThemeUtils.getColortabForeValue(this), false), params);
        // getEvent returns before its network callbacks run, so the map is centred right away
        // while the chats load in the background.
        getEvent();
        setLocation(mlat, mlng);

        mPageView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
            }
        });
    }

    private void startFirst() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Done sends the selection; both branches return the superclass result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            downAction();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The only path that sets mEvent, so launching through here is required; the entry must really
     * be an Event or the cast throws ClassCastException.
     */
    public static void newInstance(Context context, Entry entry, Double lat, Double lng) {
        Intent intent = new Intent(context, MonsterActionDownActivity.class);

        mEvent = (Event) entry;
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);

        context.startActivity(intent);
    }

    /**
     * Centres the camera at zoom 20 on the coordinates, sets the initial range to 17 and drops a
     * marker on the same point.
     */
    public void setLocation(double latitude, double longitude) {
        MapPoint point = new MapPoint();
        point.lat = latitude;
        point.lng = longitude;
        mMapController.lookAt(latitude, longitude, 20D);
        mMapController.setInitialRange(17);
        mMapController.setPoint(point);
    }

    /**
     * The null check covers the case where onCreate finished early, before any controller was
     * created.
     */
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(bundle);
        }
    }

    /**
     * Restarts the adapter on the page that is showing; onPause pauses it again.
     */
    public void onResume() {
        super.onResume();
        if (mMapController != null) {
            mMapController.onResume();
        }
        if (monsterAdapter != null) {
            monsterAdapter.start(mPageView.getCurrentItem());
        }
    }

    public void onPause() {
        super.onPause();
        if (mMapController != null) {
            mMapController.onPause();
        }

        if (monsterAdapter != null) {
            monsterAdapter.pause();
        }
    }

    /**
     * The null check still matters here, because onDestroy also runs after onCreate's early
     * finish.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mMapController != null) {
            mMapController.onDestroy();
        }
    }

    /**
     * Chain of two calls: fetch the event, then run its command with that event's ID, icmd, three
     * nulls, 20 and true. Only when both calls return ret 1 do the results reach entryList; on any
     * failure the list stays empty, and downAction then shows the add-pet dialog.
     */
    private void getEvent() {
        EventProxy.getInstance().getEvent(mEventId, new EventCallback() {
            @Override
            public void callback(final Event collection) {
                if (ret == 1 && collection != null) {
                    if (collection.hasTransferInfo("ICMD")) {
                        icmd = collection.getTransferInfo("ICMD");
                    } else {
                        icmd = ":";
                    }

                    EventProxy.getInstance().command(collection.ID, icmd, null, null, null, 20, true, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (ret != 1 || MonsterActionDownActivity.this == null) {
                                        return;
                                    }
                                    // The list and adapter are changed on the UI thread, where
                                    // downAction also reads entryList, so the pager and the list
                                    // do not change apart.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            entryList.clear();
                                            // Each result of getAll is cast to Chat; an entry of
                                            // another type would throw ClassCastException.
                                            List entries = getAll();
                                            for (int i = 0; i < entries.size(); i++) {
                                                entryList.add((Chat) entries.get(i));
                                            }

                                            imageViews.clear();
                                            monsterAdapter.appendData(entryList);
                                        }
                                    });
                                }
                            }
                    );
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        downAction();
    }

    /**
     * Sends the chat on the current page. For example, mlat 31.2, mlng 121.5 and a sale field of "
     * 50 " give geocode "31.2,121.5" and points "50". A blank sale field sends no points entry at
     * all.
     */
    private void downAction() {
        if (entryList.size() > 0) {
            List<NameValue> cmds = NameValue.list();
            cmds.add(new NameValue("geocode", mlat + "," + mlng));
            if (!TextUtils.isEmpty(editSale.getText().toString().trim())) {
                cmds.add(new NameValue("points", editSale.getText().toString().trim()));
            }
            // FollowingID and ID both come from the chat at the pager's current item, which
            // matches entryList's order.
            ChatProxy.getInstance().chatApi(entryList.get(mPageView.getCurrentItem()).FollowingID, entryList.get(mPageView.getCurrentItem()).ID, cmds, new ChatCallback() {
                @Override
                public void callback(final Chat chat, List<Comment> comments) {
                    // On success with chat Type 79, a comment with photoid "2" is sent, and the
                    // screen closes when its callback arrives whatever the comment result. Other
                    // successful types leave the screen open, and a failure closes it at once.
                    if (ret == 1 && chat != null) {
                        if (chat.Type.intValue() == 79) {
                            final List<NameValue> cmds = NameValue.list();
                            cmds.add(new NameValue("photoid", "2"));
                            CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, chat.Type,
                                    cmds, new CommentCallback() {
                                        @Override
                                        public void callback(Comment comment) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finish();
                            }
                        });
                    }
                }
            });
        } else {
            // With no chats loaded yet, only a dialog with a single confirm button is shown, and
            // nothing is sent.
            new AlertDialog.Builder(this, R.style.GarmerenDialog)
                    .setMessage(getString(R.string.Please_first_add_your_pet))
                    .setPositiveButton(getString(R.string.sure), null)
                    .show();
        }
    }


}
