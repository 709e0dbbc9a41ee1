/*
 * Shows one practice question screen and relays submission between a shared button and the
 * question fragment. onCreate reads the title, number and cnumber extras that go puts in the
 * intent, and adds a PracticeSubjectFragment to fragment_container. Each click on the button hands
 * a callback to the child fragment that the subject fragment exposes. The child answers with a
 * flag: no pick shows a dialog, and success hides the button and calls setVisiableWebView(false).
 * setVisiable shows the button again.
 */
package com.garmeren.module.sat.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.widget.FontTextView;

public class PracticeActivity extends DefaultActivity {
    private FontTextView tv_button;

    private PracticeSubjectFragment practiceSubjectFragment;
    private FragmentManager fm;
    FragmentTransaction ft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sat);
        // The same title extra is passed to the subject fragment further down, so the action bar
        // and the fragment get the same text.
        setActionBarTitle(getIntent().getStringExtra("title"));

        tv_button = (FontTextView) findViewById(R.id.fottv_button);
        // The listener is registered before practiceSubjectFragment is assigned, so the null
        // checks cover a click that comes before the fragment exists.
        tv_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one branch runs per click: when both child fragments are present,
                // getFragment1 is checked first and wins.
                if (practiceSubjectFragment != null && practiceSubjectFragment.getFragment1() != null) {
                    practiceSubjectFragment.getFragment1().setButtonSubmit(new PracticeQuestionAnsewrsFragment.onSubmitClick() {
                        @Override
                        public void onSubmitClick(int flag) {
                            // CODE_COMMENT_ERROR has an empty branch, so after a failed send the
                            // button stays visible and the user can click again.
                            if (flag == PracticeQuestionAnsewrsFragment.CODE_NULL) {
                                new AlertDialog.Builder(PracticeActivity.this, R.style.GarmerenDialog)
                                        .setMessage("Please select an option")
                                        .setPositiveButton("OK", null)
                                        .setCancelable(false)
                                        .show();
                            } else if (flag == PracticeQuestionAnsewrsFragment.CODE_COMMENT_ERROR) {

                            } else if (flag == PracticeQuestionAnsewrsFragment.CODE_OK) {
                                // Hiding the button after success is undone only through
                                // setVisiable.
                                tv_button.setVisibility(View.GONE);
                                practiceSubjectFragment.setVisiableWebView(false);
                            }
                        }
                    });
                } else if (practiceSubjectFragment != null && practiceSubjectFragment.getFragment2() != null) {
                    practiceSubjectFragment.getFragment2().setButtonSubmit(new PracticeQuestionInputAnswerFragment.onSubmitClick() {
                        @Override
                        public void onSubmitClick(int flag) {
                            // These flags mirror the multiple-choice codes: 0 for nothing
                            // chosen, 2 for a send error, 1 for success.
                            if (flag == PracticeQuestionInputAnswerFragment.CODE_NULL) {
                                new AlertDialog.Builder(PracticeActivity.this, R.style.GarmerenDialog)
                                        .setMessage("Please select an option")
                                        .setPositiveButton("OK", null)
                                        .setCancelable(false)
                                        .show();
                            } else if (flag == PracticeQuestionInputAnswerFragment.CODE_COMMENT_ERROR) {

                            } else if (flag == PracticeQuestionInputAnswerFragment.CODE_OK) {
                                tv_button.setVisibility(View.GONE);
                                practiceSubjectFragment.setVisiableWebView(false);
                            }
                        }
                    });
                }
            }
        });

        // A number or cnumber extra that is missing reaches the fragment as 0 through the
        // getLongExtra default, and the final 0 argument is passed as-is.
        practiceSubjectFragment = PracticeSubjectFragment.newInstance(getIntent().getLongExtra("number", 0), getIntent().getLongExtra("cnumber", 0), getIntent().getStringExtra("title"), 0);
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        ft.add(R.id.fragment_container, practiceSubjectFragment);
        ft.commit();
    }

    /**
     * Writes the extras under the keys that onCreate reads back, so callers should start this
     * screen through go.
     */
    public static void go(Context context, int flag, Long eventId, Long cid, String title) {
        Intent intent = new Intent(context, PracticeActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", eventId);
        intent.putExtra("cnumber", cid);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Makes the submit button visible again after a successful submit hid it.
     */
    void setVisiable() {
        tv_button.setVisibility(View.VISIBLE);
    }

}
