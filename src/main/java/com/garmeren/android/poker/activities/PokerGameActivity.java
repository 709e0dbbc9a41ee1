/*
 * Hosts one poker room whose id arrives as the "ROOM_ID" extra, which play() sets. On first
 * creation it loads the configured account's profile and then the room record. It then adds either
 * a playing or a watching fragment to the container, chosen by the room's Type, or shows a warning
 * dialog when the profile's CashPoints are below the room's Points. The activity stays registered
 * on the shared bus from onCreate until onDestroy, so a FinishAndResultEvent can swap the current
 * fragment for the finish screen. Back presses are routed according to whichever fragment
 * mFragment holds.
 */
package com.garmeren.android.poker.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.event.FinishAndResultEvent;
import com.garmeren.android.poker.fragments.GameFinishFragment;
import com.garmeren.android.poker.fragments.GameUIFragment;
import com.garmeren.android.poker.fragments.GameWatchFragment;
import com.squareup.otto.Subscribe;

public class PokerGameActivity extends AppCompatActivity {
    /**
     * Set only when a playing fragment is created or restored; onBackPressed calls it whenever
     * mFragment is a GameUIFragment, so the two must stay in step.
     */
    private GameUIFragment uiFragment;
    private GameWatchFragment watchFragment;
    /**
     * Whatever fragment currently fills R.id.container_layout; whenFinishAndResult removes it and
     * onBackPressed checks its type, so every code path that adds a fragment also assigns it here.
     */
    private Fragment mFragment;
    private GameFinishFragment finishFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is visible during a game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_poker_game);
        // Pairs with the unregister in onDestroy; without it the @Subscribe method below never
        // receives events.
        EventBus.getBus().register(this);
        if (!getIntent().hasExtra("ROOM_ID")) {
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A recreated activity keeps the fragment that the system restored.
        mFragment = getSupportFragmentManager().findFragmentById(R.id.container_layout);
        if (mFragment != null) {
            if (mFragment instanceof GameUIFragment)
                uiFragment = (GameUIFragment) mFragment;
            // Returning early skips the network loading, so a second fragment is not stacked on
            // top of the restored one.
            return;
        }

        // Two nested asynchronous lookups, first the profile for the configured ACCOUNT_ID and
        // then the room; each continues only on a result code of 1 with a non-null result, and
        // otherwise nothing is added to the screen.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                if (ret == 1 && profile != null) {
                    // The room id written by play(); 0 if the extra is absent.
                    final long likeId = getIntent().getLongExtra("ROOM_ID", 0);
                    LikeProxy.getInstance().getLike(likeId, true, new LikeCallback() {
                        @Override
                        public void callback(final Like like) {
                            // The isDestroyed check stops fragment commits after the activity is
                            // gone, and runOnUiThread moves the transaction and the dialog onto
                            // the main thread whatever thread delivers the callback.
                            if (ret == 1 && like != null && !isDestroyed()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        like.CashPoints = 10;
                                        // Example: CashPoints 500 against Points 200 opens the
                                        // room, while CashPoints 100 against Points 200 shows the
                                        // dialog, and pressing Close finishes the activity.
                                        if (profile.CashPoints.intValue() >= like.Points.intValue()) {
                                            // Type 69 gets the interactive GameUIFragment and
                                            // every other type gets a GameWatchFragment; either
                                            // way mFragment is updated to the new fragment.
                                            if (like.Type.intValue() == 69) {
                                                uiFragment = GameUIFragment.newInstance(like);
                                                getSupportFragmentManager().beginTransaction().add(R.id.container_layout, uiFragment).show(uiFragment).commit();
                                                mFragment = uiFragment;
                                            } else {
                                                watchFragment = GameWatchFragment.newInstance(like);
                                                getSupportFragmentManager().beginTransaction().add(R.id.container_layout, watchFragment).show(watchFragment).commit();
                                                mFragment = watchFragment;
                                            }
                                        } else {
                                            new AlertDialog.Builder(PokerGameActivity.this)
                                                    .setTitle("Warning")
                                                    .setMessage("You have no enough money, to start game!")
                                                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            finish();
                                                        }
                                                    })
                                                    .show();
                                        }
                                        // This runs after either branch, even when the warning
                                        // dialog was shown: for a Type 69 room owned by another
                                        // account it sends a ":+" command carrying the room ID to
                                        // the room's FollowingID.
                                        if (like.Type.intValue() == 69 && like.AccountID.longValue() != AppConfiguration.get().ACCOUNT_ID) {
                                            EventProxy.getInstance().command(like.FollowingID, ":+" + like.ID, null, null, new CommandCallback());
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void whenFinishAndResult(FinishAndResultEvent event) {
        // Swaps the current fragment for the finish screen in a single transaction; mFragment must
        // already hold an added or restored fragment for the remove to have a target.
        finishFragment = GameFinishFragment.newInstance();
        getSupportFragmentManager().beginTransaction().remove(mFragment).add(R.id.container_layout, finishFragment).show(finishFragment).commit();
        mFragment = finishFragment;
    }

    @Override
    public void onBackPressed() {
        // While a hand is being played, back asks the game fragment to leave the game instead of
        // closing the activity; outside a hand, or on any other fragment, normal back handling
        // applies.
        if (mFragment instanceof GameUIFragment) {
            if (uiFragment.isPlaying()) {
                uiFragment.executeOutGame();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from delivering events to a destroyed
        // activity.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Entry point for other screens; the id is stored as a Long extra, which getLongExtra in
     * onPostCreate reads back.
     */
    public static void play(Activity activity, Long id) {
        Intent intent = new Intent(activity, PokerGameActivity.class);
        intent.putExtra("ROOM_ID", id);
        activity.startActivity(intent);
    }
}
