/*
 * addFallingBody gives each chat, up to count, its own ImageView and ObjectAnimator. The view's
 * enabled flag is the state shared between the animator's end listener and the tap handler. A tap
 * disables the body before it cancels the fall, so removal passes from the end listener to
 * catchBody, which removes the body at once or after it has flown onto the target. clean() stops
 * and removes every child at once.
 */
package com.garmeren.module.linglongcat.animationview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.module.xingzuo.events.ObtainMeteoroliteEvent;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

/**
 * Layer that drops one image per chat from the top edge to the bottom edge. Tapping a falling
 * body catches it: it flies to the target view when one is given, the click listener hears it,
 * and an ObtainMeteoroliteEvent is posted for its chat (points are only claimed for chats with an ID).
 */
public class FallingLayout extends FrameLayout {
    private final Random random = new Random();

    public FallingLayout(Context context) {
        super(context);
    }

    public FallingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addFallingBody(int count, Activity activity, List<Chat> list, View.OnClickListener listener, View target) {
        if (list == null || list.isEmpty() || count <= 0) {
            return;
        }
        // Bodies are 48 dp squares converted to pixels, for example 144 px at density 3.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        // Before layout the view's size is 0, so the screen size is used instead; the width must
        // also exceed one body so that the random range below stays positive.
        int width = getWidth() > size ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < count && i < list.size(); i++) {
            final Chat chat = list.get(i);
            final ImageView body = new ImageView(activity);
            body.setLayoutParams(new LayoutParams(size, size));
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                Picasso.with(activity).load(chat.FileUrl).placeholder(R.mipmap.diamond).into(body);
            } else {
                body.setImageResource(R.mipmap.diamond);
            }
            // Math.max keeps the bound at least 1, since nextInt rejects 0 or less. With a width
            // of 1080 and a size of 144, x lies in 0..935, which keeps the body inside the layer.
            body.setX(random.nextInt(Math.max(1, width - size)));
            body.setY(-size);
            addView(body);
            // Starts one body height above the top and ends at the full height, at constant speed,
            // over 4 to just under 8 seconds.
            final ObjectAnimator fall = ObjectAnimator.ofFloat(body, "translationY", -size, height);
            fall.setInterpolator(new LinearInterpolator());
            fall.setDuration(4000 + random.nextInt(4000));
            // Bodies are staggered 300 ms apart plus up to 2 s at random; for example, i = 2
            // starts after 600 to 2599 ms.
            fall.setStartDelay(random.nextInt(2000) + i * 300L);
            fall.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancel() also ends the animation, so this listener fires after a tap as
                    // well. The body is already disabled by then, which leaves its removal to
                    // catchBody.
                    if (body.isEnabled()) {
                        removeView(body);
                    }
                }
            });
            body.setOnClickListener(v -> {
                body.setEnabled(false);
                fall.cancel();
                catchBody(body, target);
                if (listener != null) {
                    listener.onClick(v);
                }
                EventBus.getBus().post(new ObtainMeteoroliteEvent(chat, chat.ID != null && chat.ID != 0));
            });
            fall.start();
        }
    }

    private void catchBody(final View body, View target) {
        if (target == null) {
            removeView(body);
            return;
        }
        int[] from = new int[2];
        int[] to = new int[2];
        getLocationInWindow(from);
        target.getLocationInWindow(to);
        body.animate().x(to[0] - from[0]).y(to[1] - from[1]).scaleX(0.3f).scaleY(0.3f).setDuration(600)
                .withEndAction(() -> removeView(body)).start();
    }

    /**
     * Stops every falling body and empties the layer.
     */
    public void clean() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).animate().cancel();
            getChildAt(i).clearAnimation();
        }
        removeAllViews();
    }
}
