/*
 * Shows a full-screen popup for one dropped Chat item with its image, cash points and
 * title/message, and reports through MonsterCallback whether the user claimed it. config() must be
 * called before show(), because show() uses the PopupWindow that config() creates. The window can
 * close by the claim button, a fling, the back key, an outside touch, dismiss(), or a 10-second
 * timer. Every close runs the same dismiss listener, which passes isCatch and then clears
 * popupWindow.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

/**
 * 宠物掉落提示窗体
 */
public class MonsterDropPopup {
    private Activity mActivity;
    private Chat mMonster;
    private MonsterCallback mCallback;
    /**
     * Becomes true only from the claim button; every other way of closing reports false.
     */
    private boolean isCatch = false;
    private PopupWindow popupWindow;
    private ImageView monsterView;
    private TextView tipView;
    private TextView infoView;
    private TextView claimBtn;
    private View contentView;
    private ImageView currencyView;
    private TextView pointView;
    private GestureDetector mGestureDetector;

    public MonsterDropPopup(Activity activity, Chat chat, MonsterCallback monsterCallback) {
        mActivity = activity;
        mMonster = chat;
        mCallback = monsterCallback;
    }

    /**
     * Inflates the layout, binds the Chat's fields and wires the listeners; returns this so show()
     * can be chained.
     */
    public MonsterDropPopup config() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.monster_drop_popup, null, false);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        pointView = (TextView) contentView.findViewById(R.id.point_view);
        tipView = (TextView) contentView.findViewById(R.id.tip_view);
        infoView = (TextView) contentView.findViewById(R.id.info_view);
        claimBtn = (TextView) contentView.findViewById(R.id.claim_btn);
        currencyView = (ImageView) contentView.findViewById(R.id.currency_view);
        monsterView = (ImageView) contentView.findViewById(R.id.monster_view);
        Picasso.with(mActivity).load(mMonster.FileUrl).into(monsterView);
        pointView.setText("" + mMonster.CashPoints);
        currencyView.setImageResource(R.mipmap.diamond);
        // The tip text is replaced only when Title or Message is non-empty; otherwise the layout's
        // own text stays.
        if (!TextUtils.isEmpty(mMonster.Title) || !TextUtils.isEmpty(mMonster.Message)) {
            tipView.setText(Util.joinString(new String[]{mMonster.Title, mMonster.Message}, "\n"));
        }
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The absolute value is used, so an AccountID of -42 opens the profile for 42.
                long accountID = Math.abs(mMonster.AccountID);
                ActivityHelper.goProfile(mActivity, accountID);
            }
        });
        claimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before dismiss(), because PopupWindow.dismiss() runs the
                // dismiss listener, which reads isCatch.
                isCatch = true;
                popupWindow.dismiss();
            }
        });
        mGestureDetector = new GestureDetector(mActivity, new DropOnGestureListener());
        contentView.findViewById(R.id.drop_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                // Returning true consumes every touch, so the GestureDetector receives the full
                // sequence from ACTION_DOWN onward, which it needs to recognise a fling.
                return true;
            }
        });
        return this;
    }

    public MonsterDropPopup show() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mCallback.callback(isCatch, mMonster);
                // Clearing the field makes later dismiss() and timer calls no-ops through their
                // null checks.
                popupWindow = null;
            }
        });
        // A focusable window with a background drawable lets the back key and touches outside the
        // window close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        // The Handler is bound to the calling thread's Looper, so show() must run on a Looper
        // thread such as the UI thread; after 10000 ms it closes a still-open window, which
        // reports isCatch as false.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        }.sendEmptyMessageDelayed(0, 10000L);
        return this;
    }

    /**
     * Does nothing before config(), before show(), or after the window has already closed.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    class DropOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only positive velocities count, so flings to the right or downward close the window;
            // velocityX -500 with velocityY 5 does not.
            if ((velocityX > 20 || velocityY > 20)) {
                popupWindow.dismiss();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }

    /**
     * Receives the claim result together with the same Chat passed to the constructor.
     */
    public interface MonsterCallback {
        void callback(boolean isCatch, Chat bean);
    }
}
