/*
 * Runs a catch mini-game in a full-screen popup: the monster image drifts between random points
 * while the user drags a ball view onto it. config must run before show, since it inflates the
 * layout, creates the popup and computes the movement range; show then opens the popup and starts
 * a chain of 3000 ms animations. Releasing the ball compares its bounds with the monster's current
 * animated rectangle; a hit or the third miss closes the popup, and the dismiss listener reports
 * whether the monster was caught.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.Random;

public class MonsterCapturePopup {

    private Activity mActivity;
    private Chat mMonster;
    private PopupWindow popupWindow;
    private MonsterCallback mCallback;
    private View contentView;
    private View backBtn;
    private ImageView monsterView;
    private View ballView;

    /**
     * Screen size minus 150 dp, the same size used for the monster's hit rectangle, leaving room
     * for a 150 dp image at any target; if 150 dp is 450 px on a 1080 px wide screen, rangeX is
     * 630 and x is drawn from 0 to 629. Random.nextInt throws when a range is not positive.
     */
    private int rangeX;
    private int rangeY;
    private Random random;
    /**
     * Start of the next animation leg, updated only when a leg ends while the popup is showing.
     */
    private Point prevPoint;
    /**
     * The leg currently running, read on ACTION_UP to locate the monster.
     */
    private TranslateAnimation mAnimation;
    /**
     * Reported on dismiss; stays false for the back button, an outside touch or three misses.
     */
    private boolean isCatch = false;
    private int failCount = 0;

    public MonsterCapturePopup(Activity activity, Chat monster, MonsterCallback callback) {
        mActivity = activity;
        mMonster = monster;
        mCallback = callback;

        random = new Random(System.currentTimeMillis());
    }

    /**
     * Returns this so calls chain as config().show().
     */
    public MonsterCapturePopup config() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.monster_capture_popup, null, false);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(contentView, width, height);

        backBtn = contentView.findViewById(R.id.back_btn);
        monsterView = (ImageView) contentView.findViewById(R.id.monster_view);
        ballView = contentView.findViewById(R.id.ball_view);

        ballView.setOnTouchListener(movingEventListener);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // Picasso loads FileUrl into monsterView asynchronously, so the image may appear after the
        // popup opens.
        Picasso.with(mActivity).load(mMonster.FileUrl).into(monsterView);

        rangeX = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 150);
        rangeY = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(mActivity, 150);

        return this;
    }

    public void show() {
        // The callback runs for every dismissal, whichever path closed the popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mCallback.callback(isCatch, mMonster);
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // The first leg starts from the middle of the range.
        prevPoint = new Point(rangeX / 2, rangeY / 2);
        move(getMoveTarget());
    }

    public void move(final Point point) {
        mAnimation = new TranslateAnimation(prevPoint.x, point.x, prevPoint.y, point.y);
        mAnimation.setDuration(3000);
        // Fill-after keeps the image at the leg's end point, since its layout position never
        // changes and only the animation moves it.
        mAnimation.setFillAfter(true);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The chain stops once the popup is dismissed; otherwise each end starts a new leg
                // from this point.
                if (popupWindow.isShowing()) {
                    prevPoint = point;
                    move(getMoveTarget());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        monsterView.startAnimation(mAnimation);
    }

    public Point getMoveTarget() {
        int x = random.nextInt(rangeX);
        int y = random.nextInt(rangeY);
        return new Point(x, y);
    }

    /**
     * Drags the ball by shifting its layout bounds with the raw pointer delta and, on release,
     * tests for a catch.
     */
    private View.OnTouchListener movingEventListener = new View.OnTouchListener() {
        int lastX, lastY;
        int initTop, initBottom;
        int initLeft, initRight;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Saved so the ball returns to its starting bounds on release.
                    initTop = view.getTop();
                    initBottom = view.getBottom();
                    initLeft = view.getLeft();
                    initRight = view.getRight();
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;

                    int left = view.getLeft() + dx;
                    int top = view.getTop() + dy;
                    int right = view.getRight() + dx;
                    int bottom = view.getBottom() + dy;

                    // Each edge is clamped while keeping the view's size; e.g. left -20 with width
                    // 100 becomes left 0, right 100.
                    if (left < 0) {
                        left = 0;
                        right = left + view.getWidth();
                    }
                    if (right > SystemUtil.getScreenWidth(mActivity)) {
                        right = SystemUtil.getScreenWidth(mActivity);
                        left = right - view.getWidth();
                    }
                    if (top < 0) {
                        top = 0;
                        bottom = top + view.getHeight();
                    }
                    if (bottom > SystemUtil.getScreenHeight(mActivity)) {
                        bottom = SystemUtil.getScreenHeight(mActivity);
                        top = bottom - view.getHeight();
                    }
                    view.layout(left, top, right, bottom);

                    // Updated after each move so the next delta is relative to this event.
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // the ball counts as caught when it lies inside the monster's current animated bounds
                    Transformation t = new Transformation();
                    // Sampling the animation at the current time gives the translation the monster
                    // is drawn with right now.
                    mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
                    Matrix matrix = t.getMatrix();
                    float[] values = new float[9];
                    matrix.getValues(values);
                    int translateX = new Float(values[Matrix.MTRANS_X]).intValue();
                    int translateY = new Float(values[Matrix.MTRANS_Y]).intValue();
                    // The monster's rectangle is a 150 dp square at that translation.
                    Rect monsterRect = new Rect(translateX, translateY, translateX + Util.dip2px(mActivity, 150), translateY + Util.dip2px(mActivity, 150));
                    Rect ballRect = new Rect();
                    ballView.getHitRect(ballRect);
                    // contains requires the whole ball to lie inside the square, not just overlap
                    // it.
                    if (monsterRect.contains(ballRect)) {
                        isCatch = true;
                        popupWindow.dismiss();
                    } else {
                        failCount++;
                        // The third miss ends the game uncaught.
                        if (failCount >= 3) {
                            popupWindow.dismiss();
                        }
                    }
                    // The ball snaps back after every release, hit or miss.
                    view.layout(initLeft, initTop, initRight, initBottom);
                    break;
            }
            // Consuming every event keeps the whole gesture on the ball.
            return true;
        }
    };

    public interface MonsterCallback {
        void callback(boolean isSuccess, Chat monster);
    }
}
