/*
 * Vertical index bar that draws "#" and A–Z in equal slots and reports the letter under the finger
 * to a listener. Touch handling updates the highlighted slot and the background state, and onDraw
 * reads both after each invalidate().
 */
package com.garmeren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndexSliderBar extends View{

    //#和26个字母
    public static String[] letters = { "#", "A","B","C","D","E","F","G",
            "H","I","J","K","L","M","N","O","P","Q","R",
            "S","T","U","V","W","X","Y","Z" };
    private Paint paint = new Paint();
    //是否需要画背景
    private boolean showBg = false;
    /**
     * Index of the highlighted letter, -1 when none; it changes on press or move only when a
     * listener is set.
     */
    private int choose = -1;

    private OnTouchLetterChangeListenner listenner;
    public IndexSliderBar(Context context) {
        super(context);
    }

    public IndexSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Integer division, so leftover pixels gather at the bottom; for example, a height of 550
        // gives 20 px slots.
        int oneHeight = height / letters.length;//得到每个字母应该
        //分配的高度
        if (showBg) {
            canvas.drawColor(Color.parseColor("#55ffffff"));
        } else {
            canvas.drawColor(Color.parseColor("#30ffffff"));
        }

        //绘制字母
        for(int i=0; i<letters.length; ++i) {
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);//设置抗锯齿
            paint.setTextSize(20);
            if(i == choose) {
                paint.setColor(Color.parseColor("#F88701"));
                paint.setFakeBoldText(true);//设置是否为粗体文字
            }

            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The baseline sits at the bottom of slot i, so with 20 px slots "A" (i = 1) is drawn
            // at y = 40.
            float yPos = i*oneHeight+oneHeight;

            canvas.drawText(letters[i], xPos, yPos,paint);
            // reset() clears the colour and bold flags so that only the chosen letter is
            // highlighted; the loop reapplies every other setting each pass.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        //点击的是哪一个字母
        int c = (int)(y/getHeight()*letters.length);

        int oldChoose = choose;
        switch(action) {
            case MotionEvent.ACTION_DOWN://手指按下
                showBg = true;
                if(oldChoose != c) {
                    // While pressing or moving, only indices 1 to 26 are reported, so "#" and
                    // touches outside the bar change nothing.
                    if (listenner != null && c > 0 && c < letters.length) {
                        choose = c;
                        listenner.onTouchLetterChange(showBg,letters[choose]);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE://手指移动
                if(oldChoose != c) {
                    if (listenner != null && c > 0 && c < letters.length) {
                        choose = c;
                        listenner.onTouchLetterChange(showBg,letters[choose]);
                        invalidate();
                    }
                }
                break;
            // Release always clears the highlight and reports a letter clamped to "A".."Z", even
            // if the finger has left the bar.
            case MotionEvent.ACTION_UP://手指放开
                showBg = false;
                choose = -1;
                if (listenner != null) {
                    if(c <= 0) {
                        listenner.onTouchLetterChange(showBg, "A");
                    } else if (c > 0 && c < letters.length) {
                        listenner.onTouchLetterChange(showBg, letters[c]);
                    } else if(c >= letters.length) {
                        listenner.onTouchLetterChange(showBg, "Z");
                    }
                }
                invalidate();
                break;
        }
        // Returning true consumes every event, including actions not matched above.
        return true;
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listenner){
        this.listenner = listenner;
    }

    //实现触摸字母change的接口
    public interface OnTouchLetterChangeListenner{
        public void onTouchLetterChange(boolean isTouch, String s);
    }

}
