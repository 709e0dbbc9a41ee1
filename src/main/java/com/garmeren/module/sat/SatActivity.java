/*
 * Runs one SAT question screen. It stacks the question fragment, a hidden hint fragment and a
 * hidden stats fragment in one container, and swaps them with showFragment. The bottom button's
 * label tells which step the screen is in: submit, back from the hint, stats, or share. onStart
 * looks up subjects by the title, passes the first one to the stats fragment and reveals the
 * button. showData must run before the activity is created, so that the hint and stats fragments
 * receive the chat.
 */
package com.garmeren.module.sat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SatActivity extends DefaultActivity {
    /**
     * The fragment now on screen. showFragment hides it before showing another, so it must always
     * be one of the three fragments added in onCreate.
     */
    private Fragment currentFragment;
    private FragmentManager fm;
    FragmentTransaction ft;
    private QuestionHintFragment hintFragment;
    private SatSubjectFragment2 satfragment;
    private SatStatsFragment satStatsFragment;
    private FontTextView tv_button;
    private String mTitle;
    /**
     * Static, so it is shared by every instance. It is only read when onCreate builds the hint and
     * stats fragments, so a later showData call does not reach fragments that already exist.
     */
    private static Chat mChat;
    /**
     * Grows with each successful onStart lookup. Only element 0 is ever used.
     */
    private List<SatSubject> satSubjectList = new ArrayList<>();
    private SatSubject mSubject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sat);
        mTitle = getIntent().getStringExtra("text");
        setActionBarTitle(getIntent().getStringExtra("text"));
        actionRightBtn.setVisibility(View.VISIBLE);
        actionRightBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_hint));
        tv_button = (FontTextView) findViewById(R.id.fottv_button);
        tv_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label is the step. The stats label opens the stats fragment and turns the
                // button into share. Share hands off to the stats fragment. Back leaves the hint.
                // Any other label takes the submit path.
                if (tv_button.getText().toString().equalsIgnoreCase(getString(R.string.sat_stats))) {

                    showFragment(satStatsFragment);
                    tv_button.setText(R.string.share);
                    actionRightBtn.setVisibility(View.GONE);
                } else {
                    if (tv_button.getText().toString().equalsIgnoreCase(getString(R.string.share))) {
                        satStatsFragment.shareAction();
                    } else {
                        // Returns to the question only while the hint is showing and nothing has
                        // been submitted. Otherwise the click falls through to the submit path.
                        if (hintFragment.isVisible() && !isSubmited
                                && tv_button.getText().toString().equalsIgnoreCase(getString(R.string.back))) {
                            showFragment(satfragment);
                            tv_button.setText(R.string.submit);
                            actionRightBtn.setVisibility(View.VISIBLE);
                            setActionBarTitle(mTitle);
                        } else {
                            // Hands a result callback to the question fragment through
                            // setButtonSubmit. If getFragment returns null, the click does
                            // nothing.
                            if (satfragment.getFragment() != null) {
                                satfragment.getFragment().setButtonSubmit(new QuestionAnsewrsFragment2.onSubmitClick() {

                                    @Override
                                    public void onSubmitClick(int select) {
                                        // CODE_NULL means no option was chosen and shows a prompt.
                                        // CODE_COMMENT_ERROR is ignored. CODE_OK switches the
                                        // label to stats and hides the hint icon and the web view.
                                        if (select == QuestionAnsewrsFragment2.CODE_NULL) {
                                            new AlertDialog.Builder(SatActivity.this, R.style.GarmerenDialog).setMessage("Please select an option").setPositiveButton("OK", null).setCancelable(false).show();
                                        } else if (select == QuestionAnsewrsFragment2.CODE_COMMENT_ERROR) {
                                        } else if (select == QuestionAnsewrsFragment2.CODE_OK) {
                                            tv_button.setText(getString(R.string.sat_stats));
                                            satfragment.setVisiableWebView(false);
                                            actionRightBtn.setVisibility(View.GONE);
                                            // Once true it stays true, which closes the
                                            // back-from-hint branch for the rest of the activity's
                                            // life.
                                            isSubmited = true;
                                        }
                                    }
                                });
                            }
                        }
                    }

                }
            }
        });
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        // A recreated activity starts the question again, so the fragments restored with it go.
        if (savedInstanceState != null) {
            for (Fragment fragment : fm.getFragments()) {
                ft.remove(fragment);
            }
        }
        // Opens the hint and turns the bottom button into back, which the click handler above uses
        // to return.
        actionRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(hintFragment);
                actionRightBtn.setVisibility(View.GONE);
                tv_button.setText(R.string.back);
                setActionBarTitle("Hint");
            }
        });
        // The "number" and "cnumber" extras default to 0 when they are absent, for example when
        // the activity is started without go.
        hintFragment = QuestionHintFragment.newInstance(mTitle, mChat);
        satStatsFragment = SatStatsFragment.newInstance(getIntent().getLongExtra("cnumber", 0), mChat);
        satfragment = SatSubjectFragment2.newInstance(getIntent().getLongExtra("number", 0), getIntent().getLongExtra("cnumber", 0), getIntent().getStringExtra("text"), 0);
        // The question fragment is the only one left visible after the commit, so it starts as
        // current.
        currentFragment = satfragment;
        // All three fragments share one container. They are hidden and shown rather than replaced,
        // so each keeps its view and state while off screen. The removals of restored fragments go
        // into this same transaction, committed once below.
        ft.add(R.id.fragment_container, hintFragment);
        ft.hide(hintFragment);
        ft.add(R.id.fragment_container, satStatsFragment);
        ft.hide(satStatsFragment);
        ft.add(R.id.fragment_container, satfragment);
        ft.commit();
    }

    /**
     * Does nothing when the target is already current. Otherwise it commits a hide and a show in
     * one transaction and records the new current fragment.
     */
    private void showFragment(Fragment fragment) {
        if (currentFragment == fragment) return;
        fm.beginTransaction().hide(currentFragment).show(fragment).commit();
        currentFragment = fragment;
    }

    private boolean isSubmited;

    /**
     * Packs the extras that onCreate reads. "flag" is stored but not read in this class.
     */
    public static void go(Context context, int flag, Long number, Long cnumber, String name) {
        Intent intent = new Intent(context, SatActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        intent.putExtra("cnumber", cnumber);
        intent.putExtra("text", name);
        context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each onStart, so returning to the screen repeats the lookup. The result is
        // ignored unless ret is 1 and the application is still reachable.
        CommonProxy.getInstance().searchSat(mTitle, new CommonProxy.OKCallback() {

            @Override
            public void callback(int ret, String event) {
                if (ret == 1 && getApplication() != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(event);
                        Gson gson = new Gson();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element is read as a string and parsed by Gson into a
                            // SatSubject. A JSONException stops the loop and is only printed.
                            SatSubject subject = gson.fromJson(jsonArray.getString(i), SatSubject.class);
                            satSubjectList.add(subject);
                        }
                        // With an empty result the button is not revealed and the stats fragment
                        // gets no data.
                        if (satSubjectList.size() > 0) {
                            mSubject = satSubjectList.get(0);
                            // View updates are posted to the main thread, whatever thread the
                            // callback arrives on.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    tv_button.setVisibility(View.VISIBLE);
                                    satStatsFragment.upData(mSubject);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Must be called before the activity is started for its chat to reach the fragments.
     */
    public static void showData(Chat chat) {
        mChat = chat;
    }
}
