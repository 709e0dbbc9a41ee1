/*
 * Shows one breeding: father and mother images side by side, a status line, the child image and a
 * birth button. onCreateView loads each chat by id and draws it with ImageUtil.composeZodiac; only
 * the mother's load calls back into showStatus. showStatus reports success once a child id is
 * known, counts down once a second through handler and ticker while the mother's TakenTime lies
 * ahead, and otherwise shows the birth button. A ZodiacBreedStatusEvent with a child sets childId,
 * loads the child and refreshes the status.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.squareup.otto.Subscribe;

/**
 * Status of one breeding: both parents and, once born, the child. While the mother's TakenTime
 * lies ahead the remaining time counts down; after it the mother can give birth. The open
 * screen is kept in instance, so a birth elsewhere updates it through ZodiacBreedStatusEvent.
 */
public class ZodiacBreedStatusFragment extends Fragment {
    /**
     * Set by every onCreate and cleared in onDestroy only while it still points at this fragment,
     * so an older one's destruction leaves a newer one in place.
     */
    public static ZodiacBreedStatusFragment instance;

    private long fatherId, motherId, childId;
    private ImageView fatherView, motherView, childView;
    private TextView statusView;
    private Button birthBtn;
    private Chat mother;
    private final Handler handler = new Handler();
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showStatus();
        }
    };

    public static ZodiacBreedStatusFragment newInstance(long fatherId, long motherId, long childId) {
        ZodiacBreedStatusFragment fragment = new ZodiacBreedStatusFragment();
        Bundle args = new Bundle();
        args.putLong("father_id", fatherId);
        args.putLong("mother_id", motherId);
        args.putLong("child_id", childId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must come from newInstance; a child id of 0 means no child yet.
        fatherId = getArguments().getLong("father_id");
        motherId = getArguments().getLong("mother_id");
        childId = getArguments().getLong("child_id");
        instance = this;
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout parents = new LinearLayout(getContext());
        fatherView = addImage(parents);
        motherView = addImage(parents);
        layout.addView(parents);
        statusView = new TextView(getContext());
        layout.addView(statusView);
        childView = addImage(layout);
        birthBtn = new Button(getContext());
        birthBtn.setText(R.string.breed);
        birthBtn.setVisibility(View.GONE);
        birthBtn.setOnClickListener(v -> {
            // Disabled at once so repeated taps send a single birth request; nothing in this class
            // enables it again.
            birthBtn.setEnabled(false);
            ZodiacBreedIncubator.birth(getActivity(), mother);
        });
        layout.addView(birthBtn);
        loadChat(fatherId, fatherView, null);
        // mother is set before showStatus, which returns early while it is null.
        loadChat(motherId, motherView, chat -> {
            mother = chat;
            showStatus();
        });
        // With no child yet childView stays blank until an event supplies an id.
        if (childId > 0) {
            loadChat(childId, childView, null);
        }
        return layout;
    }

    private ImageView addImage(LinearLayout parent) {
        // Each image is a square a third of the screen width: 360 px on a 1080 px screen, so the
        // two parents fill two thirds of the row.
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        ImageView imageView = new ImageView(getContext());
        parent.addView(imageView, new LinearLayout.LayoutParams(size, size));
        return imageView;
    }

    private interface Loaded {
        void onLoaded(Chat chat);
    }

    private void loadChat(long id, final ImageView view, final Loaded loaded) {
        ChatProxy.getInstance().getChat(id, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                final Activity activity = getActivity();
                // Failed loads (ret other than 1), a missing chat or a detached fragment draw
                // nothing.
                if (ret != 1 || chat == null || activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The fragment may have been removed between posting and running this.
                    if (!isAdded()) {
                        return;
                    }
                    view.setImageBitmap(ImageUtil.composeZodiac(activity, chat.SubType, chat.Radius == 0.0,
                            chat.getExtraInfo("gene"), chat.getExtraInfo("xgene"), true));
                    if (loaded != null) {
                        loaded.onLoaded(chat);
                    }
                });
            }
        });
    }

    private void showStatus() {
        // Any pending tick is cancelled first, so calls from the load, the ticker and the bus
        // event never leave two timers running.
        handler.removeCallbacks(ticker);
        // statusView is null after onDestroyView, which ends the countdown for a destroyed view.
        if (mother == null || statusView == null) {
            return;
        }
        if (childId > 0) {
            statusView.setText(R.string.tip_operation_success);
            birthBtn.setVisibility(View.GONE);
            return;
        }
        // Whole seconds left: a TakenTime 90,500 ms ahead gives 90, and less than 1000 ms gives 0,
        // which shows the button.
        long seconds = (mother.TakenTime - System.currentTimeMillis()) / 1000;
        if (seconds > 0) {
            statusView.setText(getString(R.string.breeding) + " \uD83D\uDD52 " + DateUtil.getDurationTime(seconds));
            birthBtn.setVisibility(View.GONE);
            // Each tick calls showStatus, which posts the next, until the time runs out or the
            // view is destroyed.
            handler.postDelayed(ticker, 1000);
        } else {
            statusView.setText("");
            birthBtn.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void whenBreedStatusChanged(ZodiacBreedStatusEvent event) {
        // Without a positive child id the countdown or button stays as it is.
        if (event.child != null && event.child > 0) {
            childId = event.child;
            loadChat(childId, childView, null);
            showStatus();
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping the tick before the view goes keeps showStatus from running on it later.
        handler.removeCallbacks(ticker);
        statusView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
