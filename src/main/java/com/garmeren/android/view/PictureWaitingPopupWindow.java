/*
 * Shows a full-screen popup that pages through local image files and lets the user send the
 * picture on screen through a callback, after which that picture is dropped from the list. Callers
 * construct it, call initView, then call show, and the static show method does these three steps
 * in that order. Each send starts a background countdown thread. The thread posts messages to a
 * handler on the UI thread, which disables the send button and shows a tooltip with the seconds
 * left, then enables the button again. Closing the popup clears a flag that the thread checks,
 * which stops it.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.widget.tooltips.ToolTip;
import com.garmeren.android.widget.tooltips.ToolTipsManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureWaitingPopupWindow implements View.OnClickListener {

    private Activity mActivity;

    public interface Callback {
        void callback(String path);
    }

    private Callback mCallback;

    /**
     * Working copy of the picture paths. It shrinks as pictures are sent, and both the adapter's
     * page count and the index label read its size.
     */
    private List<String> mPathes = new ArrayList<String>();

    /**
     * Set by popTip on each send and read by the dismiss listener, which stops it.
     */
    private CooldownThread cooldownThread;
    private View closeBtn;
    private View sendBtn;
    private View leftBtn;
    private View rightBtn;
    private PopupWindow popupWindow;
    private ViewPager pagerView;
    private TextView indexView;
    private PicturePageAdapter pagerAdapter;
    private View contentView;

    /**
     * Must run before show(), because show() wraps contentView in the popup. The label starts at
     * "1 / n" because the pager opens on the first page.
     */
    public void initView() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.horizatal_scroll_linear, null, false);

        pagerView = (ViewPager) contentView.findViewById(R.id.item_container);

        pagerAdapter = new PicturePageAdapter();
        pagerView.setAdapter(pagerAdapter);
        indexView = (TextView) contentView.findViewById(R.id.index_view);
        closeBtn = contentView.findViewById(R.id.close_btn);
        sendBtn = contentView.findViewById(R.id.send_btn);
        leftBtn = contentView.findViewById(R.id.left_btn);
        rightBtn = contentView.findViewById(R.id.right_btn);

        indexView.setText("1 / " + mPathes.size());

        closeBtn.setOnClickListener(PictureWaitingPopupWindow.this);
        sendBtn.setOnClickListener(PictureWaitingPopupWindow.this);
        leftBtn.setOnClickListener(PictureWaitingPopupWindow.this);
        rightBtn.setOnClickListener(PictureWaitingPopupWindow.this);

        // Keeps the position label in step with swipes and with the left and right buttons, since
        // setCurrentItem also leads to onPageSelected.
        pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indexView.setText((position + 1) + " / " + mPathes.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener ignores dismissals. The manager is only used to show, update and dismiss
        // the countdown tooltip above the send button.
        mToolTipsManager = new ToolTipsManager(new ToolTipsManager.TipListener() {
            @Override
            public void onTipDismissed(View view, int tipId, boolean byUser) {

            }
        });
    }

    public static void show(Activity activity, String[] pathes, Callback callback) {
        PictureWaitingPopupWindow view = new PictureWaitingPopupWindow(activity, pathes, callback);
        view.initView();
        view.show();
    }

    /**
     * Copies the array into a mutable list, so sent paths can be removed without changing the
     * caller's array.
     */
    public PictureWaitingPopupWindow(Activity activity, String[] pathes, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        for (int i = 0, n = pathes.length; i < n; i++) {
            mPathes.add(pathes[i]);
        }
    }

    /**
     * Each page is a new ImageView that Picasso fills from the file at that position.
     */
    class PicturePageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView view = new ImageView(mActivity);

            container.addView(view);

            Picasso.with(mActivity).load(new File(mPathes.get(position))).into(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mPathes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the ImageViews returned by instantiateItem, so an identity check is enough
            // to match them.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces pages to be rebuilt after notifyDataSetChanged, so removed pictures disappear
            return POSITION_NONE;
        }
    }

    private ToolTipsManager mToolTipsManager;

    /**
     * Created when this object is constructed, so messages from the countdown thread run on that
     * thread, normally the UI thread. what 0 disables the button and shows a tooltip with arg2
     * seconds. what 1 updates the text of tooltip arg1 to arg2. what 2 enables the button and
     * dismisses tooltip arg1.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                sendBtn.setEnabled(false);
                sendBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_grey_5);

                mToolTipsManager.findAndDismiss(sendBtn);
                ToolTip.Builder builder = new ToolTip.Builder(mActivity, sendBtn, (ViewGroup) contentView, msg.arg2 + "", ToolTip.POSITION_ABOVE);
                builder.setAlign(ToolTip.ALIGN_CENTER);
                // The tooltip id is kept on the thread, so its later messages carry it in arg1.
                cooldownThread.toolId = (Integer) mToolTipsManager.show(builder.build()).getTag();
            } else if (msg.what == 1) {
                mToolTipsManager.setMessage(msg.arg1, "   " + msg.arg2);
            } else if (msg.what == 2) {
                sendBtn.setEnabled(true);
                sendBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
                mToolTipsManager.dismiss(msg.arg1);
            }
        }
    };

    /**
     * Counts down from five, once per second. It posts message 0 with 5, then after each sleep it
     * decrements and posts message 1 with 4, 3, 2, 1 and 0. At 0 it leaves the loop and posts
     * message 2, so the button stays disabled for about five seconds.
     */
    private class CooldownThread extends Thread {
        private int no = 5;
        public int toolId;
        public boolean runing = true;

        @Override
        public void run() {
            Message msg = uiHandler.obtainMessage(0, 0, no);
            uiHandler.sendMessage(msg);

            while (runing) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checking the flag after the sleep lets a closed popup end the thread without
                // posting further updates or the final enable message.
                if (runing == false) {
                    return;
                }

                no--;
                Message msg2 = uiHandler.obtainMessage(1, toolId, no);
                uiHandler.sendMessage(msg2);
                if (no <= 0) {
                    break;
                }
            }

            Message msg2 = uiHandler.obtainMessage(2, toolId, no);
            uiHandler.sendMessage(msg2);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            popupWindow.dismiss();
        } else if (v.getId() == R.id.send_btn) {
            if (mCallback != null) {
                // The path on screen goes to the callback first and is then removed by value. With
                // duplicate paths, remove drops the first equal entry.
                String path = mPathes.get(pagerView.getCurrentItem());
                mCallback.callback(path);

                mPathes.remove(path);
                // Because getItemPosition returns POSITION_NONE, this rebuilds the pages so the
                // sent picture disappears.
                pagerAdapter.notifyDataSetChanged();

                // Sending the last picture closes the popup. Otherwise the label is refreshed and
                // the send cooldown begins.
                if (pagerAdapter.getCount() == 0) {
                    popupWindow.dismiss();
                } else {
                    indexView.setText((pagerView.getCurrentItem() + 1) + "/" + pagerAdapter.getCount());
                    popTip();
                }
            }
        } else if (v.getId() == R.id.left_btn) {
            // Bounds checks keep the buttons from moving past the first or last page.
            if (pagerView.getCurrentItem() > 0) {
                pagerView.setCurrentItem(pagerView.getCurrentItem() - 1);
            }
        } else if (v.getId() == R.id.right_btn) {
            if (pagerView.getCurrentItem() < mPathes.size() - 1) {
                pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
            }
        }
    }

    /**
     * A focusable, outside-touchable popup with a background drawable can be dismissed by touching
     * outside it or pressing back.
     */
    public void show() {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // However the popup closes, the running countdown is told to stop.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (cooldownThread != null) {
                    cooldownThread.runing = false;
                }
            }
        });
    }

    /**
     * Starts a new countdown thread for the send just made.
     */
    private void popTip() {
        cooldownThread = new CooldownThread();
        cooldownThread.start();
    }
}
