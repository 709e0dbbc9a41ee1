/*
 * Shows a full-screen popup in which up to seven chat images swim across the screen and back,
 * looping until a tap. config builds the popup and its image views, then feeds setData either the
 * cached fishList or chats fetched through EventProxy. setData picks a random subset and starts
 * one looping animation per image on the UI thread. A tap stops the loops through the shared
 * isStart flag, sends a comment for the tapped chat, posts UpDateActionBarPoints and dismisses.
 * The class listens on the EventBus, and a ClickBottomBtnEvent with sequence 0 rebuilds and
 * reshows the popup.
 */
package com.garmeren.module.linglongcat.catahanimotions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CLog;
import com.garmeren.module.linglongcat.events.ClickBottomBtnEvent;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FishAnimationPopup implements View.OnClickListener {
    private View contentView;
    private Long eventId;
    private Activity mActivity;
    /**
     * Holds only the set created by the latest setAnimtion call, across all images.
     */
    private AnimatorSet animSet = null;
    private PopupWindow popupWindow;
    /**
     * Read when an animation cycle ends: true starts another cycle, false lets the image stop. A
     * tap and a dismissal both clear it.
     */
    private boolean isStart = true;
    private int imageViewsSize = 0;
    private Random random = new Random(System.currentTimeMillis());
    private List<Chat> chatList = new ArrayList<>();
    /**
     * Caches the chats from the first successful command, so later config calls skip the request.
     */
    private List<Chat> fishList = new ArrayList<>();

    private Long ircInterval = 0L;
    private int ircMax = 0;
    private boolean isCatch = false;
    /**
     * Time in ms of the last bottom-button event or setCurrentTime call; MonitorThread measures
     * from it.
     */
    private long clickTime = 0L;
    /**
     * Sequence from the last ClickBottomBtnEvent; only 0 leads to a rebuild.
     */
    private int sequence = 0;
    private MonitorThread monitorThread = null;
    /**
     * Screen width in px, read in config; it sets how far each image swims.
     */
    private int width;

    private RoundedImageView fish1;
    private RoundedImageView fish2;
    private RoundedImageView fish3;
    private RoundedImageView fish4;
    private RoundedImageView fish5;
    private RoundedImageView fish6;
    private RoundedImageView fish7;
    /**
     * Entry i shows chatList entry i, in the same order setData loads them.
     */
    private RoundedImageView[] imageViews;
    private Chat fish;

    public FishAnimationPopup(Long eventId, Activity mActivity) {
        this.eventId = eventId;
        this.mActivity = mActivity;
        // Registers on the bus so that whenClickBottomBtn receives ClickBottomBtnEvent.
        EventBus.getBus().register(this);
    }

    /**
     * Each call makes a new popup and new views, so config can run again after a dismissal has
     * nulled popupWindow.
     */
    public FishAnimationPopup config(Long ircInterval, int ircMax) {
        this.ircInterval = ircInterval;
        this.ircMax = ircMax;
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.fish_animation_popup, null, false);
        popupWindow = new PopupWindow(contentView, -1, -1);
        fish1 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image1);
        fish2 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image2);
        fish3 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image3);
        fish4 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image4);
        fish5 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image5);
        fish6 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image6);
        fish7 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image7);

        imageViews = new RoundedImageView[7];
        imageViews[0] = fish1;
        imageViews[1] = fish2;
        imageViews[2] = fish3;
        imageViews[3] = fish4;
        imageViews[4] = fish5;
        imageViews[5] = fish6;
        imageViews[6] = fish7;

        // All seven images get the click listener; other taps go to the background handler of
        // this class.
        fish1.setOnClickListener(this);
        fish2.setOnClickListener(this);
        fish3.setOnClickListener(this);
        fish4.setOnClickListener(this);
        fish5.setOnClickListener(this);
        fish6.setOnClickListener(this);
        fish7.setOnClickListener(this);
        contentView.setOnClickListener(this);
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        // fishList starts empty, so the first call always goes to the network; after that the
        // cached list is reused.
        if (fishList != null && fishList.size() > 0) {
            setData(fishList, width);
        } else {
            // The callback stores chats even when the list is empty. setData then shows nothing,
            // and because the list stays empty the next config asks again.
            EventProxy.getInstance().command(eventId, ":", null, null, true, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    if (mActivity != null && ret == 1 && chats != null) {
                        fishList = chats;
                        // setData posts its view work through runOnUiThread, so it may be called
                        // from the callback's thread.
                        setData(fishList, width);
                    }
                }
            });
        }
        return this;
    }

    public void setData(List<Chat> chatList, int width) {
        // nextInt(ircMax + 1) gives 0..ircMax and 0 becomes 1, so 1..ircMax images swim; for
        // example, ircMax 4 gives 1 to 4.
        imageViewsSize = random.nextInt(ircMax + 1);
        if (imageViewsSize == 0) {
            imageViewsSize = 1;
        }
        if (imageViewsSize == ircMax + 1) {
            imageViewsSize = 1;
        }
        // Indices here range 0..imageViewsSize - 1, so the first chat (index 0) can be picked.
        int[] randNumber = randSort(0, imageViewsSize - 1, imageViewsSize);
        this.chatList.clear();
        if (chatList != null && chatList.size() > 0) {
            // With 5 chats and imageViewsSize 3, the picks are chats 0, 1 and 2 in shuffled order.
            // With only 2 chats, index 2 is skipped and two images swim.
            for (int i = 0; i < imageViewsSize; i++) {
                if (chatList.size() > randNumber[i]) {
                    this.chatList.add(chatList.get(randNumber[i]));
                }
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < FishAnimationPopup.this.chatList.size(); i++) {
                        // Chat i goes into imageViews[i], and each image starts 1001 ms after the
                        // one before it: 0, 1001, 2002 ms.
                        Picasso.with(mActivity).load(FishAnimationPopup.this.chatList.get(i).FileUrl).into(imageViews[i]);
                        setAnimtion(imageViews[i], width, i * 1001);
                    }
                    // Shown once every animation is set up; show wires the dismiss listener that
                    // stops the loops.
                    show();
                }
            });
        }
    }

    public void setAnimtion(final RoundedImageView imageView, final int width, long item) {
        imageView.setVisibility(View.VISIBLE);
        animSet = new AnimatorSet();
        // One cycle slides left by width - 200 px over 3 s, flips on Y from 360 to 180 degrees in
        // 200 ms, then slides back over 3 s. With width 1080 the image moves to -880 px and
        // returns.
        ObjectAnimator moveUp1 = ObjectAnimator.ofFloat(imageView, "translationX", 0f, -(width - 200f));
        moveUp1.setDuration(3000);
        ObjectAnimator moveUp2 = ObjectAnimator.ofFloat(imageView, "translationX", -(width - 200f), 0f);
        moveUp2.setDuration(3000);
        ObjectAnimator rotation1 = ObjectAnimator.ofFloat(imageView, "rotationY", 360f, 180f);
        rotation1.setInterpolator(new LinearInterpolator());
        rotation1.setDuration(200);
        animSet.setStartDelay(item);
        // play/after/before runs moveUp1 first, rotation1 after it, and moveUp2 after rotation1.
        animSet.play(rotation1).after(moveUp1).before(moveUp2);
        animSet.start();
        animSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each finished cycle flips the image back to 360 degrees and at once starts a new
                // cycle with no delay. This repeats until isStart is false when a cycle ends.
                if (isStart) {
                    ObjectAnimator rotation = ObjectAnimator.ofFloat(imageView, "rotationY", 180f, 360f);
                    rotation.setInterpolator(new LinearInterpolator());
                    rotation.setDuration(200);
                    rotation.start();
                    setAnimtion(imageView, width, 0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

    }

    public FishAnimationPopup show() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clearing the flag here ends every image's loop at its next cycle end, since
                // animSet reaches only the last set.
                isStart = false;
                popupWindow = null;
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable with outside-touchable lets outside taps and the back key close
        // the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(this.mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 100, 0);
        return this;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        fish = null;
        // Each image id maps to the chatList entry at the same index.
        if (view.getId() == R.id.fish_pop_image1) {
            if (chatList.get(0) != null) {
                fish = chatList.get(0);
            }
        } else if (view.getId() == R.id.fish_pop_image2) {
            if (chatList.get(1) != null) {
                fish = chatList.get(1);
            }
        } else if (view.getId() == R.id.fish_pop_image3) {
            if (chatList.get(2) != null) {
                fish = chatList.get(2);
            }
        } else if (view.getId() == R.id.fish_pop_image4) {
            if (chatList.get(3) != null) {
                fish = chatList.get(3);
            }
        } else if (view.getId() == R.id.fish_pop_image5) {
            if (chatList.get(4) != null) {
                fish = chatList.get(4);
            }
        } else if (view.getId() == R.id.fish_pop_image6) {
            // Checked by size, so a tap on image 6 or 7 left without a chat still just dismisses,
            // as it did before these images had the listener.
            if (chatList.size() > 5) {
                fish = chatList.get(5);
            }
        } else if (view.getId() == R.id.fish_pop_image7) {
            if (chatList.size() > 6) {
                fish = chatList.get(6);
            }
        }
        // isStart is cleared before cancel because cancelling fires onAnimationEnd, which would
        // otherwise start a new cycle. cancel reaches only the set in animSet; the other images
        // stop at the end of their current cycle.
        isStart = false;
        animSet.cancel();
        // fish holds only the chat tapped in this call, so a tap on the background sends no
        // comment.
        if (fish != null) {
            // The chat's ID is sent both as the referenceid param and as an argument, together
            // with its FollowingID.
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("referenceid", this.fish.ID));
            CommentProxy.getInstance().sendComment(this.fish.FollowingID, this.fish.ID, 6, 23, params, new CommentCallback() {
                @Override
                public void callback(Comment comment) {
                    CLog.e("TAG", "=======领取成功=======");
                    // The success event is posted on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new UpDateActionBarPoints(true));

                        }
                    });
                }
            });
        }
        // Posted on every tap before any comment reply arrives, so this false event precedes the
        // true one from a successful send.
        EventBus.getBus().post(new UpDateActionBarPoints(false));
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    // Fills ret with min..min+n-1, then shuffles by ordering values with random fractions in a HashSet
    public int[] randSort(int min, int max, int n) {
        // The array has max - min + 1 slots, but only n are filled; here n equals that length, so
        // every slot is set.
        int[] ret = new int[max - min + 1];
        for (int i = 0; i < n; i++) {
            ret[i] = min + i;
        }
        Random rand = new Random();
        int index = 0;
        Set<Float> set = new HashSet<Float>();
        // Each value gets a fraction in [0,1), so integer parts stay distinct, no entry is lost
        // from the set, and the cast back restores the value. For example, 0, 1, 2 become 0.42,
        // 1.07, 2.9 and come back in the set's iteration order.
        for (int i : ret) {
            set.add(i + rand.nextFloat());
        }
        Iterator<Float> it = set.iterator();
        while (it.hasNext()) {
            float f = it.next();
            ret[index] = (int) f;
            index++;
        }
        return ret;
    }

    /**
     * Lets callers turn the restart loop on or off; clearing it stops each image after its current
     * cycle.
     */
    public void setIsStart(boolean isStart) {
        this.isStart = isStart;
    }

    class MonitorThread extends Thread {

        private boolean isTrue = false;
        public String name;

        public MonitorThread() {

        }

        /**
         * Must be called before start(), or run sees isTrue false and returns at once.
         */
        public void threadStart() {
            isTrue = true;
        }

        public void threadStop() {
            isTrue = false;
        }

        @Override
        public void run() {
            super.run();
            // Loops without sleeping for as long as isTrue holds.
            while (isTrue) {
                long currentTime = System.currentTimeMillis();
                long time = clickTime;
                // Elapsed ms since clickTime is compared for equality with 2 * ircInterval seconds
                // in ms; for example, ircInterval 30 gives 60000. On a match with sequence 0, it
                // rebuilds the popup and restarts the clock.
                if (currentTime - clickTime == (2 * ircInterval) * 1000 && sequence == 0) {
                    config(ircInterval, ircMax);
                    clickTime = currentTime;
                    isStart = true;
                }
            }
        }
    }

    /**
     * Resets the baseline that MonitorThread measures from.
     */
    public void setCurrentTime() {
        clickTime = System.currentTimeMillis();
    }

    @Subscribe
    public void whenClickBottomBtn(ClickBottomBtnEvent event) {
        // Each event restarts the clock; sequence 0 also rebuilds and shows the popup.
        if (event != null) {
            sequence = event.sequence;
            clickTime = System.currentTimeMillis();
            if (event.sequence == 0) {
                config(ircInterval, ircMax);
                // Setting the flag after config is still in time, because it is read only when a
                // cycle ends, over 6 s later.
                isStart = true;
            }
        }
    }

    class DropOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
            // Velocities are signed and in pixels per second, so only flings right or down faster
            // than 20 dismiss.
            if (velocityX > 20 || velocityY > 20) {
                popupWindow.dismiss();
                return super.onFling(downEvent, moveEvent, velocityX, velocityY);
            }
            return false;
        }
    }
}
