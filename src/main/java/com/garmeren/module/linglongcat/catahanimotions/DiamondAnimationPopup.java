/*
 * Shows a full-screen popup of falling chat images over the activity. config inflates the layout
 * and creates the popup, then asks EventProxy for the event's chats. When the callback reports ret
 * 1 and a non-empty list, setData runs on the UI thread: it picks a random subset of at most
 * ircMax chats, hands them to the FallingLayout and shows the popup. Tapping the layout dismisses
 * the popup, and the dismiss listener clears popupWindow, so config must run again before another
 * show.
 */
package com.garmeren.module.linglongcat.catahanimotions;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.linglongcat.animationview.FallingLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DiamondAnimationPopup implements View.OnClickListener {

    private PopupWindow popupWindow;
    private View contentView;
    private Long eventId;
    private Activity mActivity;
    private Long ircInterval = 0L;
    /**
     * Upper bound on how many chats setData picks; set by config.
     */
    private int ircMax = 0;
    private int imageViewsSize = 0;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Chats picked by the last setData call; each call clears and refills it.
     */
    private List<Chat> chatList = new ArrayList<>();
    private List<Chat> fishList = new ArrayList<>();
    private FallingLayout mFallingLayout;

    public DiamondAnimationPopup(Long eventId, Activity mActivity) {
        this.eventId = eventId;
        this.mActivity = mActivity;
    }

    public DiamondAnimationPopup config(Long ircInterval, int ircMax, List<Chat> fontList) {
        this.ircInterval = ircInterval;
        this.ircMax = ircMax;
        // config must run before setData or show, because both need the contentView and
        // popupWindow created here.
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.diamond_animation_popup, null, false);
        // -1 is LayoutParams.MATCH_PARENT for both width and height, so the popup covers the whole
        // window.
        popupWindow = new PopupWindow(contentView, -1, -1);
        // The request is asynchronous. ret and chats are fields of the callback, and setData is
        // posted to the UI thread because it touches views.
        EventProxy.getInstance().command(eventId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
                if (ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats != null && chats.size() > 0) {
                                setData(chats);
                            }
                        }
                    });
                }
            }
        });
        return this;
    }

    public void setData(List<Chat> chatList) {
        // nextInt(ircMax + 1) gives 0..ircMax, and a 0 is raised to 1, so between 1 and ircMax
        // bodies fall; for example, ircMax 5 gives 1 to 5. ircMax 0 still yields 1, and a negative
        // ircMax makes nextInt throw.
        imageViewsSize = random.nextInt(ircMax + 1);
        if (imageViewsSize == 0) {
            imageViewsSize = 1;
        }
        if (imageViewsSize == ircMax + 1) {
            imageViewsSize = 1;
        }
        int[] randNumber = Util.randSort(0, ircMax - 1, ircMax);
        this.chatList.clear();
        if (chatList != null && chatList.size() > 0) {
            // Picks follow the indices from Util.randSort. An index at or past the end of the
            // given list is skipped, so this.chatList can end up shorter than imageViewsSize.
            for (int i = 0; i < imageViewsSize; i++) {
                if (chatList.size() > randNumber[i]) {
                    this.chatList.add(chatList.get(randNumber[i]));
                }
            }
        }
        // Nothing is shown if no pick landed inside the given list.
        if (this.chatList != null && this.chatList.size() > 0) {
            mFallingLayout = (FallingLayout) contentView.findViewById(R.id.falling_layout);
            mFallingLayout.addFallingBody(imageViewsSize, mActivity, this.chatList, this, null);
            show();
            mFallingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Needs the popupWindow created by config; after a dismissal that field is null.
     */
    public DiamondAnimationPopup show() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with outside-touchable lets taps outside the content and
        // the back key close the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is anchored to the bottom of the decor view, offset 100 px on x.
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 100, 0);
        return this;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View view) {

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
