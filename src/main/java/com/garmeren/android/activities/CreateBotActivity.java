/*
 * Runs a bot-creation flow in one fragment container: a first step picked by subtype collects
 * parameters, then a greeting step collects more, and both sets are merged into one request.
 * Subtypes 11 and 12 start at their own first step, 13 goes straight to the greeting, and any
 * other value closes the screen. The Next menu action stores the first step's parameters and shows
 * the greeting, and Done stores the greeting's parameters and submits. Submitting creates a like
 * on the event, then sends a command for that like, and on success posts a NewRoomEvent and
 * closes.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.fragments.bot.CreateAMABotFragment;
import com.garmeren.android.fragments.bot.CreateYoutubeBotFragment;
import com.garmeren.android.fragments.bot.EditBotGreetFragment;
import com.garmeren.android.fragments.bot.GetHttpParams;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class CreateBotActivity extends DefaultActivity {

    private final static String TAG = "CreateBotActivity";

    /**
     * Set from the launching intent: the event id falls back to 0 and the subtype to -1 when the
     * extra is absent, and -1 closes the screen in onCreate.
     */
    private Long mEventId;
    private int mSubType;

    /**
     * firstFragment stays null for subtype 13; currentFragment records which step is on screen and
     * is updated by setFragment and onBackPressed.
     */
    private Fragment firstFragment;
    private Fragment secondFragment;
    private Fragment currentFragment;

    /**
     * Parameters gathered from each step; both lists are cleared before refilling, so pressing
     * Next or Done again replaces entries instead of duplicating them.
     */
    private List<NameValue> firstParas = new ArrayList<>();
    private List<NameValue> secondParas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        mEventId = getIntent().getLongExtra("EVENT_ID", 0);
        mSubType = getIntent().getIntExtra("SUBTYPE", -1);

        String greetText = "This is a bot...";
        // The greeting step is built for every subtype because both the Next action and the
        // translation path show it.
        secondFragment = EditBotGreetFragment.newInstance(greetText);

        if (mSubType == 11) {
            setActionBarTitle("Create Video Bot");

            firstFragment = new CreateYoutubeBotFragment();
            setFragment(firstFragment);
        } else if (mSubType == 12) {
            setActionBarTitle("Create AMA Bot");

            firstFragment = new CreateAMABotFragment();
            setFragment(firstFragment);
        } else if (mSubType == 13) {
            // translation bot has no first step, only the greeting
            setActionBarTitle("Create Translation Bot");

            setFragment(secondFragment);
        } else {
            // Any unrecognised subtype, such as -1 from a missing extra, ends the activity before
            // any fragment is added.
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();

        } else if (id == R.id.action_next) {
            // The cast requires the first step to implement GetHttpParams; a null list keeps the
            // first step on screen and leaves the stored parameters unchanged.
            List<NameValue> list = ((GetHttpParams) firstFragment).getHttpParams();
            if (list != null) {
                firstParas.clear();
                firstParas.addAll(list);
                setFragment(secondFragment);
            }
        } else if (id == R.id.action_done) {
            secondParas.clear();
            // Done always goes on to submit with whatever the greeting step returns.
            List<NameValue> list = ((GetHttpParams) secondFragment).getHttpParams();
            secondParas.addAll(list);

            submit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On a first step, Back closes the activity; on the greeting step the translation bot has
        // no earlier step so it closes too, while other subtypes point currentFragment back at the
        // first step before the back stack is popped.
        if (currentFragment instanceof CreateYoutubeBotFragment ||
                currentFragment instanceof CreateAMABotFragment) {
            finish();
        } else if (currentFragment instanceof EditBotGreetFragment) {
            if (mSubType == 13) {
                finish();
            } else {
                currentFragment = firstFragment;
            }
        }

        // The superclass pops the back-stack entry that setFragment pushed, which removes the
        // greeting and shows the first step again.
        super.onBackPressed();
    }

    /**
     * Fragments are added rather than replaced and each transaction goes on the back stack, so
     * Back undoes one step at a time.
     */
    private void setFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, currentFragment);
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Every "extrainfo" entry from both steps is pulled out and joined with spaces into a single
     * extrainfo value; other entries pass through unchanged, and subtype is always appended. For
     * example, first-step extrainfo "music" and greeting extrainfo "live" produce extrainfo "music
     * live".
     */
    private void submit() {
        List<NameValue> list = NameValue.list();
        List<String> tags = new ArrayList<>();
        for (NameValue nameValue : firstParas) {
            if (nameValue.name.equals("extrainfo")) {
                tags.add(nameValue.value.toString());
            } else {
                list.add(nameValue);
            }
        }

        for (NameValue nameValue : secondParas) {
            if (nameValue.name.equals("extrainfo")) {
                tags.add(nameValue.value.toString());
            } else {
                list.add(nameValue);
            }
        }

        if (mSubType == 13) {
            list.add(new NameValue("title", "Translation"));
        }

        String extrainfo = Util.joinString(tags, " ");
        list.add(new NameValue("extrainfo", extrainfo));
        list.add(new NameValue("subtype", mSubType));

        // ret is read from the callback object; 1 together with a non-null like counts as success,
        // and anything else shows a failure toast.
        LikeProxy.getInstance().likeApi(mEventId, null, list, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                if (ret == 1 && like != null) {

                    // The command joins the new like's id and the current account id, e.g. like 5
                    // and account 9 give ":+5+@9|", and is sent to the like's FollowingID.
                    String command = ":+" + like.ID + "+@" + AppConfiguration.get().ACCOUNT_ID + "|";
                    EventProxy.getInstance().command(like.FollowingID, command, null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                // UI work is skipped once the activity is destroyed, and it is
                                // posted with runOnUiThread so it does not depend on the thread
                                // the callback runs on.
                                if (!isDestroyed()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            NewRoomEvent event = new NewRoomEvent(like.FollowingID);
                                            EventBus.getBus().post(event);

                                            CreateBotActivity.this.finish();
                                        }
                                    });
                                }
                            }
                        }
                    });

                } else {
                    Toast.makeText(CreateBotActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Launches the screen with the event id and subtype extras that onCreate reads.
     */
    public static void createBot(Activity activity, Long eventId, int subType) {
        Intent intent = new Intent(activity, CreateBotActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        intent.putExtra("SUBTYPE", subType);
        activity.startActivity(intent);
    }
}
