/*
 * Shows a gift banner over a RelativeLayout and then animates it away. The banner holds the
 * sender's face, the sender's name, the gift icon and an "x"+count label. The static instance
 * tracks the current banner: show() either updates it through reset() or builds a new one, and it
 * first tears down a banner that sits on a different layout. The constructor chains two
 * animations: the count label pulses, and when that pulse ends normally the whole view slides left
 * and is removed. reset() can interrupt either stage through the cancelCount and cancelWhole
 * flags, and the saved gift fields let a banner interrupted mid-slide be shown again once it is
 * gone.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.StrokeTextView;
import com.squareup.picasso.Picasso;

public class GiftShowView {

    private View mContentView;
    private View backgroundView;
    private ImageView userHeadView;
    private TextView userNameView;
    private ImageView giftIconView;
    private StrokeTextView giftCountView;
    /**
     * The count pulse is built from three scale steps in the constructor; reset() restarts this
     * same set rather than building a new one.
     */
    private AnimationSet countAnimation = new AnimationSet(true);
    private Animation iconAnimation;
    private Animation wholeAnimation;
    private RelativeLayout mLayout;
    /**
     * reset() sets this just before it cancels a running pulse, so the pulse's end listener skips
     * the slide-out for that run and then clears the flag.
     */
    private boolean cancelCount = false;
    /**
     * reset() sets this when it interrupts the slide-out; the slide's end listener then replays
     * show() with the saved fields below and clears the flag.
     */
    private boolean cancelWhole = false;

    private static GiftShowView instance;
    /**
     * These fields hold the latest gift that arrived during a slide-out and are read only by the
     * slide's end listener.
     */
    private int count;
    private String url;
    private Long accountId;
    private String shortName;
    private String accountName;

    /**
     * Synchronized on the class, like the end listener's clearing of instance, so reads and writes
     * of instance happen under one lock. A change of layout discards the old banner outright: its
     * icon rotation is cancelled and its view removed without playing the slide-out.
     */
    public static synchronized void show(Context context, Long accountId, String shortName, String accountName, int count, String url, RelativeLayout layout) {
        if (instance != null && instance.mLayout != layout) {
            instance.iconAnimation.cancel();
            instance.mLayout.removeView(instance.mContentView);
            instance = null;
        }
        if (instance != null) {
            instance.reset(context, accountId, shortName, accountName, count, url, layout);
        } else {
            instance = new GiftShowView(context, accountId, shortName, accountName, count, url, layout);
        }
    }

    /**
     * Updates the visible content in place, then decides what to replay. A running pulse is
     * cancelled. A running slide instead has the new gift saved and is cleared, which ends it, so
     * its listener removes this banner and shows a fresh one. Otherwise the pulse restarts, and
     * its end starts the slide again.
     */
    public boolean reset(final Context context, Long accountId, String shortName, String accountName, int count, String url, RelativeLayout layout) {
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(giftIconView.getContext()).load(url).resize(giftIconView.getLayoutParams().width, giftIconView.getLayoutParams().height).into(giftIconView);
        }
        // Math.abs unboxes accountId, so it must not be null; the absolute value picks both the
        // face and its background colour.
        FaceLoader.load(context, Math.abs(accountId), shortName, Util.getBackgroundColor(Math.abs(accountId)), userHeadView.getLayoutParams().width, userHeadView);
        userNameView.setText(accountName);
        giftCountView.setText("x" + count);
        // Example: a second gift arrives 400 ms into the pulse; the pulse is cancelled with
        // cancelCount set so no slide starts, and the restart below plays it again from the
        // beginning.
        if (countAnimation.hasStarted() && countAnimation.hasEnded() == false) {
            cancelCount = true;
            countAnimation.cancel();
        }
        if (wholeAnimation.hasStarted() && wholeAnimation.hasEnded() == false) {
            cancelWhole = true;
            this.count = count;
            this.url = url;
            this.accountId = accountId;
            this.shortName = shortName;
            this.accountName = accountName;
            mContentView.clearAnimation();
        } else {
            giftCountView.startAnimation(countAnimation);
        }

        return true;
    }

    public GiftShowView(final Context context, final Long accountId, final String shortName, final String accountName, final int count, String url, RelativeLayout layout) {
        this.mLayout = layout;
        LayoutInflater mycontext = LayoutInflater.from(context);
        // The view is inflated without a parent and later added with MATCH_PARENT params, so the
        // layout root's own params do not apply.
        mContentView = mycontext.inflate(R.layout.gift_show_view, null, false);
        backgroundView = mContentView.findViewById(R.id.background_view);

        userHeadView = (ImageView) mContentView.findViewById(R.id.user_head_view);
        FaceLoader.load(context, Math.abs(accountId), shortName, Util.getBackgroundColor(Math.abs(accountId)), userHeadView.getLayoutParams().width, userHeadView);
        userNameView = (TextView) mContentView.findViewById(R.id.user_name_view);
        userNameView.setText(accountName);

        giftIconView = (ImageView) mContentView.findViewById(R.id.gift_icon_view);
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context).load(url).resize(giftIconView.getLayoutParams().width, giftIconView.getLayoutParams().height).into(giftIconView);
        }
        giftCountView = (StrokeTextView) mContentView.findViewById(R.id.gift_count_view);
        giftCountView.setText("x" + count);
        giftCountView.setStyle("#ffffff", "#ff8800", "#ff8800", 3, 15);
        giftCountView.setShadowLayer(2, 0, 2, "#50000000");

        mLayout.addView(mContentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Rocks the icon between -3 and 3 degrees about its centre, 400 ms each way, until it is
        // cancelled when the banner leaves.
        iconAnimation = new RotateAnimation(
                -3, 3,
                Animation.ABSOLUTE,
                giftIconView.getLayoutParams().width / 2,
                Animation.ABSOLUTE,
                giftIconView.getLayoutParams().height / 2
        );
        iconAnimation.setDuration(400L);
        iconAnimation.setRepeatCount(Animation.INFINITE);
        iconAnimation.setRepeatMode(Animation.REVERSE);
        giftIconView.startAnimation(iconAnimation);

        // Slides the whole content left by the background view's width, over 800 ms after a 200 ms
        // delay; for example, a 300 px wide background ends at x = -300.
        wholeAnimation = new TranslateAnimation(0, -backgroundView.getLayoutParams().width, 0, 0);
        wholeAnimation.setDuration(800L);
        wholeAnimation.setStartOffset(200L);
        wholeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Every end, whether normal or cleared, removes the view. Only the current instance is
            // cleared, so a banner that show() has already replaced cannot null its successor.
            @Override
            public void onAnimationEnd(Animation animation) {
                iconAnimation.cancel();
                mLayout.removeView(mContentView);
                synchronized (GiftShowView.class) {
                    if (instance == GiftShowView.this) {
                        instance = null;
                    }
                }
                // The replay goes through show(), which builds a new banner because instance was
                // just cleared.
                if (cancelWhole) {
                    show(mContentView.getContext(), GiftShowView.this.accountId, GiftShowView.this.shortName, GiftShowView.this.accountName, GiftShowView.this.count, GiftShowView.this.url, mLayout);
                }
                cancelWhole = false;
            }
        });

        // Pivots at the left edge and four fifths down the label (a 50 px label gives y = 40). a1
        // doubles the label from 200 ms to 500 ms.
        Animation a1 = new ScaleAnimation(
                1.0f, 2.0f,
                1.0f, 2.0f,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, giftCountView.getLayoutParams().height * 4 / 5);
        a1.setStartOffset(200L);
        a1.setDuration(300L);
        // a2 starts at 300 ms and shrinks from 2.0 to 0.6 by 650 ms.
        Animation a2 = new ScaleAnimation(
                2.0f, 0.6f,
                2.0f, 0.6f,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, giftCountView.getLayoutParams().height * 4 / 5
        );
        a2.setDuration(350L);
        a2.setStartOffset(500L - 200L);


        // a3 starts at 650 ms, exactly as a2 ends (300 + 350), and returns the label to 1.0 by 750
        // ms.
        Animation a3 = new ScaleAnimation(
                0.6f, 1.0f,
                0.6f, 1.0f,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, giftCountView.getLayoutParams().height * 4 / 5
        );
        a3.setDuration(100L);
        a3.setStartOffset(850L - 200L);
        countAnimation.addAnimation(a1);
        countAnimation.addAnimation(a2);
        countAnimation.addAnimation(a3);
        countAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // A pulse that ends normally starts the slide; after a cancel from reset() this only
            // clears the flag.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (cancelCount == false) {
                    mContentView.startAnimation(wholeAnimation);
                }
                cancelCount = false;
            }
        });
        countAnimation.setStartOffset(200L);
        giftCountView.startAnimation(countAnimation);
    }
}
