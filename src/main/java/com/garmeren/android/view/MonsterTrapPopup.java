/*
 * Runs a timed, full-screen catch minigame in a PopupWindow over the activity. config() inflates
 * the layout and routes taps to a gesture listener, and show() displays the popup and calls
 * start(). start() adds one animated MonsterView per Chat, each bouncing between random points on
 * the screen's edges, and starts a 10-second countdown. Each tap places a TrapView whose
 * background thread checks, for a short window, whether any moving monster's box overlaps the
 * trap. Catches fill the three result slots and may play a cached or downloaded sound, and
 * dismissal stops everything and reports the catches through MonsterCallback.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MonsterTrapPopup {
    /**
     * Both sizes are in dp and go through Util.dip2px before use, so monster and trap views stay
     * the same physical size on any density.
     */
    private final int MONSTER_SIZE = 50;
    private final int TRAP_SIZE = 50;

    private Activity mActivity;
    private View contentView;
    private PopupWindow popupWindow;
    private List<Chat> mMonsters;
    private RelativeLayout trapLayout;
    private String mTrapUrl;
    private TextView countDownView;
    private Random random;

    /**
     * IDs of caught monsters, in catch order; the detection thread appends and the dismiss
     * callback hands the same list to the caller.
     */
    private List<Long> mCatchedList = new ArrayList<>();
    /**
     * Counts catches; minus one, it is the slot index into catchViews and pointViews, so the first
     * catch fills slot 0.
     */
    private int catchCount = 0;
    private GestureDetector mGestureDetector;

    private TrapView trapView;
    /**
     * Twelve rows of {xMin, xMax, yMin, yMax}, one per segment of the rectangle's border that
     * monsters travel between; filled by setRangeMatrix.
     */
    private int rangMatrix[][] = new int[12][4];
    /**
     * Monsters still moving; the trap thread removes caught ones through its iterator while
     * scanning.
     */
    private List<MonsterView> monsterViews = new ArrayList<>();
    private List<ImageView> catchViews = new ArrayList<>();
    private List<TextView> pointViews = new ArrayList<>();
    private MonsterCallback mCallback;

    /**
     * Largest top-left coordinate that keeps a whole monster on screen: screen size minus one
     * monster size.
     */
    private int rangeX;
    private int rangeY;

    /**
     * Called once from the dismiss listener: hasCatched is true when at least one monster was
     * caught.
     */
    public interface MonsterCallback {
        void callback(boolean hasCatched, List<Long> catchedList, List<Chat> monsterList);
    }

    public MonsterTrapPopup(Activity activity, String trapUrl, List<Chat> monsters, MonsterCallback callback) {
        mActivity = activity;
        mMonsters = monsters;
        mCallback = callback;
        mTrapUrl = trapUrl;
        // A time-seeded Random drives both the first segment and every later target choice.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Must run before show(), which uses popupWindow and, through start(), trapLayout; it returns
     * this so calls can be chained.
     */
    public MonsterTrapPopup config() {
        this.setRangeMatrix();
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.monster_trap_popup, null, false);
        countDownView = (TextView) contentView.findViewById(R.id.count_down_view);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        trapLayout = (RelativeLayout) contentView.findViewById(R.id.trap_layout);

        catchViews.add((ImageView) contentView.findViewById(R.id.catch_view1));
        catchViews.add((ImageView) contentView.findViewById(R.id.catch_view2));
        catchViews.add((ImageView) contentView.findViewById(R.id.catch_view3));

        pointViews.add((TextView) contentView.findViewById(R.id.point_view1));
        pointViews.add((TextView) contentView.findViewById(R.id.point_view2));
        pointViews.add((TextView) contentView.findViewById(R.id.point_view3));

        mGestureDetector = new GestureDetector(mActivity, new TrapOnGestureListener());
        trapLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Returning true consumes every touch on the trap layout, so the detector receives
                // the full down/up sequence it needs to recognise taps and flings.
                return true;
            }
        });

        return this;
    }

    /**
     * A single tap places a new trap, and a fast fling closes the game.
     */
    class TrapOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only one trap exists at a time: marking the old one disposed ends its detection
            // thread before the view is dropped.
            if (trapView != null) {
                trapView.isDisposed = true;
                trapView.isDetecting = false;
                trapLayout.removeView(trapView);
                trapView = null;
            }
            trapView = new TrapView(mActivity);
            trapView.setImageResource(R.mipmap.trap);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dip2px(mActivity, TRAP_SIZE), Util.dip2px(mActivity, TRAP_SIZE));
            // Raw screen coordinates serve directly as margins, which matches the layout only
            // because the popup fills the screen from the origin; subtracting half the size
            // centres the trap on the finger.
            lp.topMargin = (new Float(e.getRawY() - Util.dip2px(mActivity, TRAP_SIZE) / 2)).intValue();
            lp.leftMargin = (new Float(e.getRawX() - Util.dip2px(mActivity, TRAP_SIZE) / 2)).intValue();
            trapLayout.addView(trapView, lp);
            trapView.detect(
                    (new Float(e.getRawX() - Util.dip2px(mActivity, TRAP_SIZE))).intValue(),
                    (new Float(e.getRawY() - Util.dip2px(mActivity, TRAP_SIZE))).intValue(),
                    (new Float(e.getRawX())).intValue(),
                    (new Float(e.getRawY())).intValue());
            // With a URL, Picasso replaces the bundled trap image once the download finishes;
            // without one the mipmap stays.
            if (!TextUtils.isEmpty(mTrapUrl)) {
                Picasso.with(mActivity).load(mTrapUrl).into(trapView);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling dismisses the popup only when one velocity component exceeds 20 px/s in the
            // positive direction; slower or purely negative flings are ignored.
            if (velocityX > 20 || velocityY > 20) {
                popupWindow.dismiss();
                return super.onFling(e1, e2, velocityX, velocityY);
            } else {
                return false;
            }
        }
    }

    /**
     * The dismiss listener is set before showing, so every way of closing the popup (countdown,
     * fling, outside touch, dismiss()) stops the animations and reaches the callback.
     */
    public MonsterTrapPopup show() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (trapView != null) {
                    trapView.isDetecting = false;
                    trapView.isDisposed = true;
                }
                if (monsterViews != null && monsterViews.size() > 0) {
                    for (MonsterView mv : monsterViews) {
                        mv.dispose();
                    }
                }
                // mMonsters is passed back unchanged; the caller tells caught from uncaught by the
                // IDs in mCatchedList.
                mCallback.callback(catchCount > 0, mCatchedList, mMonsters);
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Setting a background drawable together with outside-touchable lets a touch outside the
        // content dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // start() is called here, so calling it again separately would add a second set of monster
        // views and a second countdown thread.
        this.start();
        return this;
    }

    public void dismiss() {
        // The isShowing check avoids a second dismiss, which would otherwise fire the callback
        // twice.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 定义用12个矩形拼接起来
     */
    private void setRangeMatrix() {
        // For example, a 1080 px wide screen with a 150 px monster gives rangeX = 930, so the
        // three top segments span x in [0,310), [310,620) and [620,930).
        rangeX = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, MONSTER_SIZE);
        rangeY = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(mActivity, MONSTER_SIZE);
        // Segments run clockwise: 0–2 along the top edge left to right, 3–5 down the right edge,
        // 6–8 along the bottom right to left, and 9–11 up the left edge. On each row one axis has
        // equal bounds and is fixed to that edge.
        rangMatrix[0] = new int[]{0, rangeX / 3, 0, 0};
        rangMatrix[1] = new int[]{rangeX / 3, rangeX * 2 / 3, 0, 0};
        rangMatrix[2] = new int[]{rangeX * 2 / 3, rangeX, 0, 0};
        rangMatrix[3] = new int[]{rangeX, rangeX, 0, rangeY / 3};
        rangMatrix[4] = new int[]{rangeX, rangeX, rangeY / 3, rangeY * 2 / 3};
        rangMatrix[5] = new int[]{rangeX, rangeX, rangeY * 2 / 3, rangeY};
        rangMatrix[6] = new int[]{rangeX * 2 / 3, rangeX, rangeY, rangeY};
        rangMatrix[7] = new int[]{rangeX / 3, rangeX * 2 / 3, rangeY, rangeY};
        rangMatrix[8] = new int[]{0, rangeX / 3, rangeY, rangeY};
        rangMatrix[9] = new int[]{0, 0, rangeY * 2 / 3, rangeY};
        rangMatrix[10] = new int[]{0, 0, rangeY / 3, rangeY * 2 / 3};
        rangMatrix[11] = new int[]{0, 0, 0, rangeY / 3};
    }


    /**
     * 开始捉妖!!!
     */
    public void start() {
        // Every monster view is laid out at the layout's origin with no margins; its visible
        // position comes only from its TranslateAnimation, which getTranslateRect relies on.
        for (Chat chat : mMonsters) {
            MonsterView iv = new MonsterView(mActivity);
            iv.monster = chat;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dip2px(mActivity, MONSTER_SIZE), Util.dip2px(mActivity, MONSTER_SIZE));
            trapLayout.addView(iv, lp);
            monsterViews.add(iv);
            Picasso.with(mActivity).load(chat.FileUrl).into(iv);
            iv.move();
        }
        // The countdown thread's loop ends on its own once the popup is no longer showing.
        mCountDownThread = new CountDownThread();
        mCountDownThread.start();
    }

    /**
     * A point in trapLayout pixels; quadrant is the rangMatrix segment it was drawn from, and the
     * two-argument constructor leaves it 0.
     */
    private class MPoint {
        public int x;
        public int y;
        public int quadrant;

        public MPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public MPoint(int x, int y, int quadrant) {
            this.x = x;
            this.y = y;
            this.quadrant = quadrant;
        }
    }

    private CountDownThread mCountDownThread;

    private class CountDownThread extends Thread {
        /**
         * Decremented before each send, so the UI shows 9 down to 0 about a second apart, and the
         * -1 about ten seconds after start triggers dismissal.
         */
        private int countDown = 10;

        @Override
        public void run() {
            // The loop only reads popup state here; all view work is posted to countDownHandler
            // because this is a background thread.
            while (popupWindow != null && popupWindow.isShowing()) {
                countDown--;
                countDownHandler.sendEmptyMessage(countDown);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * the popup, and handleMessage can touch views there.
     */
    private Handler countDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Non-negative values are countdown seconds, and any negative value, from this thread
            // or the delayed -1 sent when all monsters are caught, ends the game.
            if (msg.what >= 0) {
                countDownView.setText(msg.what + "");
            } else {
                popupWindow.dismiss();
            }
        }
    };

    /**
     * A monster image that moves endlessly from one border segment to another until caught or
     * disposed.
     */
    public class MonsterView extends ImageView {
        public Chat monster;
        private TranslateAnimation transAnim;
        private boolean isCatched = false;
        private boolean isDisposed = false;
        private MPoint prevPoint;

        public MonsterView(Context context) {
            super(context);
        }

        public MonsterView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MonsterView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * prevPoint is set only on the first call; after that each animation end hands its target
         * over as the next start, so the path is continuous.
         */
        public void move() {
            if (prevPoint == null) {
                prevPoint = this.getMoveTarget();
            }
            final MPoint targetPoint = this.getMoveTarget();


            double distance = Math.sqrt((targetPoint.x - prevPoint.x) * (targetPoint.x - prevPoint.x) + (targetPoint.y - prevPoint.y) * (targetPoint.y - prevPoint.y));
            // Duration grows with distance, giving a constant speed of 0.4 px/ms; for example, 300
            // px takes 750 ms.
            double duration = distance * 2.5;
            // TranslateAnimation deltas are offsets from the layout position, which is the origin,
            // so they act as absolute coordinates in trapLayout.
            transAnim = new TranslateAnimation(prevPoint.x, targetPoint.x, prevPoint.y, targetPoint.y);
            transAnim.setDuration((long) duration);
            transAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Chaining from onAnimationEnd keeps the monster moving without a timer; the
                    // flags stop the chain once beCatch or dispose has run.
                    if (!isCatched && !isDisposed) {
                        prevPoint = targetPoint;
                        move();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(transAnim);
        }

        /**
         * The first pick is any of the 12 segments; later picks move 2 to 8 segments on,
         * clockwise.
         */
        public MPoint getMoveTarget() {
            int quadrant = 0;
            if (prevPoint == null) {
                quadrant = random.nextInt(12);
            } else {
                int len = random.nextInt(7);
                // With len in 0..6 the offset is 2..8, so the target is never the same or a
                // neighbouring segment; for example, from 11 with len 6, (11+8)%12 = 7.
                quadrant = (prevPoint.quadrant + len + 2) % 12;
            }
            int[] range = rangMatrix[quadrant];
            int x = 0;
            int y = 0;
            // Equal bounds mean the coordinate is pinned to an edge; otherwise nextInt gives a
            // value in [min, max), because nextInt needs a positive bound.
            if (range[0] == range[1]) {
                x = range[0];
            } else {
                x = range[0] + random.nextInt(range[1] - range[0]);
            }
            if (range[2] == range[3]) {
                y = range[2];
            } else {
                y = range[2] + random.nextInt(range[3] - range[2]);
            }
            return new MPoint(x, y, quadrant);
        }

        /**
         * isCatched is set first so the onAnimationEnd fired by cancel() does not start another
         * move.
         */
        public void beCatch() {
            isCatched = true;
            transAnim.cancel();
            this.clearAnimation();
            if (this.getParent() != null) {
                ((ViewGroup) (this.getParent())).removeView(this);
            }
            monsterViews.remove(this);
            trapLayout.invalidate();
        }

        /**
         * Called by the dismiss listener for each remaining monster; isDisposed stops the move
         * chain in the same way as isCatched.
         */
        public void dispose() {
            isDisposed = true;
            transAnim.cancel();

            ((ViewGroup) (this.getParent())).removeView(this);
        }

        /**
         * Recomputes where the monster is now by sampling its animation at the current animation
         * time, since the view's own bounds stay at the origin.
         */
        public Rect getTranslateRect() {
            Transformation transformation = new Transformation();
            // The matrix translation is the monster's top-left corner, and the rectangle extends
            // one monster size from it.
            transAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            Matrix trapMatrix = transformation.getMatrix();
            float[] position = new float[9];
            trapMatrix.getValues(position);
            return new Rect(
                    (new Float(position[Matrix.MTRANS_X])).intValue(),
                    (new Float(position[Matrix.MTRANS_Y])).intValue(),
                    (new Float(position[Matrix.MTRANS_X])).intValue() + Util.dip2px(mActivity, MONSTER_SIZE),
                    (new Float(position[Matrix.MTRANS_Y])).intValue() + Util.dip2px(mActivity, MONSTER_SIZE));
        }
    }

    /**
     * A tapped trap whose background thread checks for monsters during its active window, then
     * removes itself.
     */
    public class TrapView extends ImageView {
        private int left;
        private int top;
        private int right;
        private int bottom;
        /**
         * Public so the gesture listener and dismiss listener can stop the detection thread from
         * outside.
         */
        public boolean isDisposed = false;
        public boolean isDetecting = false;

        public TrapView(Context context) {
            super(context);
        }

        public TrapView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TrapView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void detect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

            // One thread per trap, ticking about every 10 ms until isDisposed is set by a new tap,
            // a catch, expiry or dismissal.
            Thread thread = new Thread() {
                int index = 0;

                @Override
                public void run() {
                    while (!isDisposed) {
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        index++;
                        // Timeline: tick 5 (~50 ms) posts a no-op, detection runs from tick 10
                        // (~100 ms) to tick 230 (~2.3 s), and tick 245 (~2.45 s) posts message 1
                        // without a monster, which removes the trap.
                        if (index == 5) {
                            uiHandler.sendEmptyMessage(0);
                        } else if (index == 10) {
                            isDetecting = true;
                        } else if (index == 230) {
                            isDetecting = false;
                        } else if (index == 245) {
                            uiHandler.sendEmptyMessage(1);
                        }
                        // Until detection opens, or when no monsters are left, the tick only
                        // advances the timeline.
                        if (!isDetecting || monsterViews == null || monsterViews.size() <= 0) {
                            continue;
                        }

                        for (Iterator<MonsterView> it = monsterViews.iterator(); it.hasNext(); ) {
                            if (trapView == null) {
                                break;
                            }
                            MonsterView mv = it.next();
                            Rect mRect = mv.getTranslateRect();
                            // Both boxes shrink by 10 dp per side, so a 50 dp monster counts as a
                            // 30 dp box, and the drawings must overlap by more than a corner touch
                            // to catch.
                            mRect.set(
                                    mRect.left + Util.dip2px(mActivity, 10),
                                    mRect.top + Util.dip2px(mActivity, 10),
                                    mRect.right - Util.dip2px(mActivity, 10),
                                    mRect.bottom - Util.dip2px(mActivity, 10));
                            Rect tRect = new Rect();
                            if (trapView != null) {
                                trapView.getHitRect(tRect);
                                tRect.set(
                                        tRect.left + Util.dip2px(mActivity, 10),
                                        tRect.top + Util.dip2px(mActivity, 10),
                                        tRect.right - Util.dip2px(mActivity, 10),
                                        tRect.bottom - Util.dip2px(mActivity, 10));

                                // Rect.intersect also rewrites mRect to the overlap, which does no
                                // harm since mRect is rebuilt each pass.
                                if (mRect.intersect(tRect)) {
                                    it.remove();
                                    mCatchedList.add(mv.monster.ID);
                                    catchCount++;
                                    // One trap catches at most one monster: the break ends the
                                    // scan, and the handler then disposes the trap.
                                    Message msg = uiHandler.obtainMessage(1, mv);
                                    uiHandler.sendMessage(msg);
                                    break;
                                }
                            }
                        }
                    }
                }
            };
            thread.start();
        }

        private Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 0 is the early no-op tick, 1 removes the trap and applies a catch when a monster
                // is attached, and 2 plays audio once a download has finished.
                if (msg.what == 0) {

                } else if (msg.what == 1) {
                    if (msg.obj != null) {
                        final MonsterView mv = (MonsterView) msg.obj;
                        // catchCount was already incremented on the detection thread, so
                        // catchCount - 1 is the slot for this catch.
                        pointViews.get(catchCount - 1).setText(mv.monster.CashPoints + "");
                        Picasso.with(mActivity).load(mv.monster.FileUrl).into(catchViews.get(catchCount - 1));
                        mv.beCatch();
                        // When every monster is caught, the game ends two seconds later through
                        // the countdown handler's negative-value path.
                        if (mCatchedList.size() == mMonsters.size()) {
                            countDownHandler.sendEmptyMessageDelayed(-1, 2000);
                        }

                        if (!TextUtils.isEmpty(mv.monster.AudioUrl)) {
                            File audioDirectory = FileUtil.getDirectory("audio");
                            if (!audioDirectory.exists()) {
                                audioDirectory.mkdirs();
                            }
                            // Audio is cached per chat as chat_<ID>.<ext> under the audio
                            // directory, so later catches of the same chat skip the download.
                            final File audioFile = new File(audioDirectory, "chat_" + mv.monster.ID + "." + FileUtil.getEXT(mv.monster.AudioUrl));
                            if (audioFile.exists()) {
                                // A fresh single-stream SoundPool plays the sample once it has
                                // loaded, at full volume on both channels with no loop at normal
                                // rate.
                                SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
                                soundPool.load(audioFile.getAbsolutePath(), 1);
                                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                                        soundPool.play(1, 1, 1, 0, 0, 1);
                                    }
                                });
                            } else {
                                // The download runs off the UI thread with a signed URL; only on
                                // success is message 2 posted to play the file.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (FileUtil.downloadBinary(TransferMgr.signUrl(mv.monster.AudioUrl), audioFile.getAbsolutePath())) {
                                            Message downloadMsg = uiHandler.obtainMessage(2, mv.monster);
                                            uiHandler.sendMessage(downloadMsg);
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                    // Runs for both a catch and a plain expiry: this trap's thread stops, and the
                    // current trap view is removed and cleared.
                    isDetecting = false;
                    isDisposed = true;
                    trapLayout.removeView(trapView);
                    trapView = null;
                } else if (msg.what == 2) {
                    // Checks the file again before playing so a missing file is skipped quietly.
                    Chat chat = (Chat) msg.obj;
                    File tempFile = new File(FileUtil.getDirectory("audio"), "chat_" + chat.ID + "." + FileUtil.getEXT(chat.AudioUrl));
                    if (tempFile.exists()) {
                        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
                        soundPool.load(tempFile.getAbsolutePath(), 1);
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                                soundPool.play(1, 1, 1, 0, 0, 1);
                            }
                        });
                    }
                }
            }
        };
    }
}
