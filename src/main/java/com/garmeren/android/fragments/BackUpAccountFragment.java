/*
 * Runs the account backup steps. It fetches the user's profile and builds a Question with the app
 * name, the user's names and a private key read from preferences. It then adds the step fragment
 * chosen by the Question's index to fragment_container: index 3 is the password step, 4 the QR
 * code step, and any other index the security-question step. The flow starts at index 0, or at 3
 * when isSginUP is set. A Question posted on the EventBus reaches whenChanged, which removes the
 * question at question_position from the list and loads the step for the new index. The options
 * menu offers done, next or skip according to the current step and forwards each action to that
 * step's fragment.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Question;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.util.DataUtils;
import com.squareup.otto.Subscribe;

import java.util.List;

public class BackUpAccountFragment extends Fragment {
    private View contentView;
    /**
     * Static, so all instances share it. onCreate resets it to 0, and whenChanged uses it to pick
     * which entry of questionList to remove.
     */
    public static int question_position = 0;
    private Question mQuestion;
    List<String> questionList;
    private Activity mActivity;
    private Fragment fragment;
    public final static int FRAGMENT_STEP_FIRST = 0;
    public final static int FRAGMENT_STEP_SECOND = 1;
    public final static int FRAGMENT_STEP_LAST = 2;
    public final static int FRAGMENT_STEP_PASSWORD = 3;
    /**
     * When set, the flow starts at the password step (index 3) instead of the question step.
     */
    private boolean isSginUP = false;

    public static BackUpAccountFragment newInstance() {
        return new BackUpAccountFragment();
    }

    public static BackUpAccountFragment newInstance(boolean isSginUP) {
        BackUpAccountFragment fragment = new BackUpAccountFragment();
        fragment.isSginUP = true;
        Bundle args = new Bundle();
        // Stored in the arguments so onCreate can restore the flag after the fragment is
        // recreated.
        args.putBoolean("isSginUP", fragment.isSginUP);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isSginUP = args.getBoolean("isSginUP");
        }
        // Each new instance restarts at the first entry of the shared question index.
        question_position = 0;
        mActivity = getActivity();
        // Required for onCreateOptionsMenu to be called with the step-dependent actions.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_back_up_account, container, false);
        EventBus.getBus()
                .register(this);
        questionList = DataUtils.getQuestionList(mActivity, 1);
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a failed or null profile nothing is added, so the container stays
                        // empty and mQuestion stays null.
                        if (ret == 1 && event != null) {
                            mQuestion = new Question();
                            mQuestion.setAppName(AppConfiguration.get().APP);
                            mQuestion.setUserName(event.LastName);
                            mQuestion.setFirstName(event.FirstName);
                            // The preferences name is the MD5 of "eos_keys_" plus the app name.
                            // The key entry is "_user_pvk" followed by the account id, and its
                            // value becomes the Question's private key.
                            SharedPreferences spf = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                            final String mnemonic = spf.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                            mQuestion.setPrivateKey(mnemonic);
                            if (isSginUP) {
                                mQuestion.setIndex(3);
                                loadFragment();
                            } else {
                                mQuestion.setIndex(0);
                                loadFragment();
                            }
                        }
                    }
                });
            }
        });
        return contentView;
    }

    private void loadFragment() {
        // Each call adds a new step fragment on top of the container with add rather than replace.
        // The menu handlers then use the fragment field to reach the current step.
        if (mQuestion.getIndex() == 3) {
            fragment = BackUpPassWordStepFragment.newInstance(mQuestion);
        } else if (mQuestion.getIndex() == 4) {
            fragment = BackUpQRcodeFragment.newInstance(mQuestion);
        } else {
            fragment = BackUpQuestionStepFragment.newInstance(mQuestion, questionList);
        }
        if (fragment != null) {
            ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).show(fragment).commit();
        }
    }

    @Subscribe
    public void whenChanged(Question question) {
        this.mQuestion = question;
        // Removes the answered question so the next question step is built from the remaining
        // ones. With a null or empty list nothing is removed.
        if (questionList != null && questionList.size() > 0) {
            questionList.remove(question_position);
        }
        loadFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu follows the state at the time it is built. Index 4 offers done, the password
        // step offers next, and any other state, including no profile yet, offers skip.
        if (mQuestion != null && mQuestion.getIndex() == 4) {
            inflater.inflate(R.menu.menu_action_done, menu);
        } else if (fragment instanceof BackUpPassWordStepFragment) {
            inflater.inflate(R.menu.menu_action_next, menu);
        } else {
            inflater.inflate(R.menu.menu_action_skip, menu);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        if (action == R.id.action_next) {
            // Next acts only while the index is 3 and the current step is the password fragment;
            // that fragment's ItemSelected performs the step.
            if (mQuestion.getIndex() == 3) {
                if (fragment instanceof BackUpPassWordStepFragment) {
                    ((BackUpPassWordStepFragment) fragment).ItemSelected();
                }
            }
        } else if (action == R.id.action_done) {
            // Done acts only on the QR code step and passes it the sign-up flag and the Question's
            // text4.
            if (mQuestion.getIndex() == 4) {
                ((BackUpQRcodeFragment) fragment).onPost(isSginUP, mQuestion.getText4());
            }
        } else if (action == R.id.action_skip) {
            showDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before skipping the security questions. Cancel or a tap outside just closes the dialog.
     * The skip button moves to the password step (index 3) on the UI thread, or does nothing while
     * mQuestion is still null because no profile has arrived.
     */
    void showDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage(mActivity.getString(R.string.skipping_security_questions))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setPositiveButton(R.string.poollive_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mQuestion == null) {
                                            return;
                                        }
                                        mQuestion.setIndex(3);
                                        loadFragment();
                                    }
                                });
                            }
                        }).start();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with request code 12 are forwarded to the current fragment only while the QR
        // code step (index 4) is showing.
        if (mQuestion.getIndex() == 4) {
            if (requestCode == 12) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
