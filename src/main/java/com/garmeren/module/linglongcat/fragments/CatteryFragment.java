/*
 * Shows a breeding confirmation screen: a price is read from a fixed chat and displayed, and
 * confirming checks the account's points, spends them through a comment, then starts breeding for
 * the given father and mother ids. Control runs from the confirm button through buyAndBreading to
 * goBreed as a chain of asynchronous callbacks. Each step starts only if the one before it
 * succeeded, and each UI change is posted back with runOnUiThread. The parent ids arrive through
 * newInstance and are read back from the arguments in onCreate. Every callback reaches the UI
 * through the shared mActivity field, which is set in onAttach and again in onCreate.
 */
package com.garmeren.module.linglongcat.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.linglongcat.events.RefreshProfileEvent;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * 跳转繁育
 */

public class CatteryFragment extends Fragment {

    private RoundedImageView closeBtn;
    FontTextView pointsView, sureBtn;
    /**
     * Parent ids for the breeding request, handed unchanged to goBreed; a missing argument key
     * leaves the id null.
     */
    Long fatherId, motherId;
    /**
     * Host activity that every callback uses to reach the UI thread and to finish the screen.
     */
    Activity mActivity;

    /**
     * Both ids live in fields and also in the arguments Bundle, so they are restored after the
     * system recreates the fragment.
     */
    public static CatteryFragment newInstance(Long fatherId, Long motherId) {
        Bundle args = new Bundle();
        args.putSerializable("fatherId", fatherId);
        args.putSerializable("motherId", motherId);
        CatteryFragment fragment = new CatteryFragment();
        fragment.setArguments(args);
        fragment.fatherId = fatherId;
        fragment.motherId = motherId;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fatherId = (Long) args.getSerializable("fatherId");
            motherId = (Long) args.getSerializable("motherId");
        }
        mActivity = getActivity();
        // Paired with the unregister in onDestroy, so registration lasts from creation to
        // destruction of the fragment.
        EventBus.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cattery, container, false);
        closeBtn = view.findViewById(R.id.closeBtn_image_fragment_cattery);
        pointsView = view.findViewById(R.id.coinNum_text_fragment_cattery);
        sureBtn = view.findViewById(R.id.sureBtn_text_fragment_cattery);
        // Closing finishes the whole host activity, not just this fragment.
        closeBtn.setOnClickListener(v -> {
            mActivity.finish();
        });
        // Loads a fixed chat whose Message text becomes the displayed price; buyAndBreading later
        // parses that same label, so the label doubles as the price store. If the call fails, the
        // label keeps its inflated text.
        ChatProxy.getInstance().getChat(Long.valueOf(2418249), true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                super.callback(chat);
                // ret == 1 is the success test used by every callback in this file; on any other
                // result nothing is changed here.
                if (ret == 1 && chat != null) {
                    mActivity.runOnUiThread(() -> pointsView.setText(chat.Message));
                }
            }
        });
        // The button is disabled once the purchase starts, so a second tap cannot start a parallel
        // purchase; the failure branches below enable it again.
        sureBtn.setOnClickListener(v -> {
            buyAndBreading();
            sureBtn.setEnabled(false);
        });
        return view;
    }

    private void buyAndBreading() {
        // The price is the trimmed label text, or 50 when the label is empty, for example before
        // the price chat has loaded. The text must parse as an int, so a label of " 30 " gives 30.
        final int parseInt = Integer.parseInt(!TextUtils.isEmpty(pointsView.getText().toString().trim()) ?
                pointsView.getText().toString().trim() : "50");
        // Reads the configured account's profile to get its point balance before anything is
        // spent.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(() -> {
                        // With a price of 30, a balance of 45 goes on to the spend and a balance
                        // of 20 shows the failure message; an equal balance passes.
                        if (event.Points >= parseInt) {
                            List<NameValue> list = NameValue.list();
                            // The price travels as the referenceid value of the comment posted to
                            // freeClaimId.
                            list.add(new NameValue("referenceid", parseInt));
                            CommentProxy.getInstance()
                                    .sendComment(AppConfiguration.get().freeClaimId, null, 101,
                                            81, list, new CommentCallback() {
                                                @Override
                                                public void callback(Comment comment) {
                                                    if (ret == 1) {
                                                        mActivity.runOnUiThread(() -> {
                                                                    EventBus.getBus().post(new RefreshProfileEvent());
                                                                }
                                                        );
                                                        // Breeding starts only after the spend succeeded.
                                                        // goBreed can run on the callback's thread because
                                                        // it only issues requests and does its own UI hop.
                                                        goBreed(mActivity, fatherId, motherId);
                                                    } else {
                                                        // This branch touches views, so it goes through
                                                        // runOnUiThread like the other branches.
                                                        mActivity.runOnUiThread(() -> {
                                                            sureBtn.setEnabled(true);
                                                            Snackbar.make(pointsView, R.string.redeem_unsuccessful,
                                                                    Snackbar.LENGTH_SHORT)
                                                                    .show();
                                                        });
                                                    }
                                                }
                                            });
                        } else {
                            // When the balance is too low, nothing is sent and the button is
                            // enabled again so the user can retry.
                            sureBtn.setEnabled(true);
                            Snackbar.make(pointsView, R.string.breeding_failure1, Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Second half of the chain: posts a comment tied to the mother id that carries the father id
     * as photoid, then reloads the mother chat. Only when both calls succeed does it open the
     * breed status screen with -1 as its last argument and finish the activity. Because it is
     * static and takes the activity as a parameter, other classes in the package can call it
     * without a fragment instance.
     */
    static void goBreed(final Activity mActivity, final Long fatherId, final Long motherId) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("photoid", fatherId));
        CommentProxy.getInstance()
                .sendComment(null, motherId, 8,
                        81, list, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                if (ret == 1 && comment != null) {
                                    // Only the success of this reload matters; the fields of the
                                    // returned chat are not read.
                                    ChatProxy.getInstance().getChat(motherId, true, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat) {
                                            if (ret == 1 && chat != null) {
                                                final Activity activity = mActivity;
                                                mActivity.runOnUiThread(() -> {
                                                    ContainerActivity.goZodiacBreedStatus(activity, fatherId, motherId, -1L);
                                                    activity.finish();
                                                    Snackbar.make(activity.getWindow().getDecorView(), R.string.bread_successiful,
                                                            Snackbar.LENGTH_SHORT)
                                                            .show();
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept here, and onCreate, which runs after onAttach, sets the
        // field again from getActivity().
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
