/*
 * Draws its own text twice at the same spot, centred horizontally: first an outline with
 * strokPaint, then a gradient fill with gradientPaint on top of it. setStyle configures both
 * paints and copies in the current text size and typeface, so it has to be called again after
 * either of them changes.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garmeren.android.utils.Util;

public class StrokeTextView extends TextView {

    private Paint strokPaint;
    private Paint gradientPaint;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokPaint = new Paint();
        gradientPaint = new Paint();

        // The typeface comes from an asset font file and is set on the view, and setStyle later
        // copies it into both paints.
        Typeface typeface = Typeface.createFromAsset(getContext()
                .getAssets(), "MuseoSans-700.otf");

        setTypeface(typeface);
    }

    public void setStyle(String strokColor, String topGradientColor, String bottomGradientColor, float strokeWidth, int textHeight) {
        // The colour strings go through Color.parseColor, which throws on unknown formats. The
        // gradient runs top to bottom over textHeight after Util.dip2px and clamps its end colours
        // beyond that height.
        setStyle(Color.parseColor(strokColor), Util.dip2px(getContext(), strokeWidth), new LinearGradient(0, 0, 0, Util.dip2px(getContext(), textHeight), new int[]{
                Color.parseColor(topGradientColor), Color.parseColor(bottomGradientColor)
        }, null, Shader.TileMode.CLAMP));
    }

    public void setStyle(int strokColor, float strokeWidth, Shader shader) {
        strokPaint.setAntiAlias(true);
        strokPaint.setDither(true);
        strokPaint.setFilterBitmap(true);
        strokPaint.setStrokeWidth(strokeWidth);//描边宽度
        strokPaint.setColor(strokColor);//描边颜色
        strokPaint.setStrokeJoin(Paint.Join.ROUND);
        strokPaint.setStrokeCap(Paint.Cap.ROUND);
        strokPaint.setStyle(Paint.Style.STROKE);

        gradientPaint.setAntiAlias(true);
        gradientPaint.setDither(true);
        gradientPaint.setFilterBitmap(true);
        gradientPaint.setShader(shader);//渐变

        gradientPaint.setStrokeJoin(Paint.Join.ROUND);
        gradientPaint.setStrokeCap(Paint.Cap.ROUND);

        gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        float textSize = getTextSize();
        strokPaint.setTextSize(textSize);
        gradientPaint.setTextSize(textSize);
        strokPaint.setTypeface(getTypeface());
        gradientPaint.setTypeface(getTypeface());
    }

    public void setShadowLayer(float shadowRadius, float dx, float dy, String shadowColor) {
        // Only the outline paint carries the shadow, and the fill is drawn over it.
        strokPaint.setShadowLayer(shadowRadius, dx, dy, Color.parseColor(shadowColor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = this.getText().toString();
        int lenth = this.getMeasuredWidth();

        // A zero measured width means no layout has happened yet, so measure unconstrained and
        // widen by the stroke on both sides so the outline is not clipped.
        if (lenth == 0) {
            measure(0, 0);
            lenth = (int) (getMeasuredWidth()+strokPaint.getStrokeWidth()*2);
            setWidth(lenth);
        }

        float textMiddle = getBaseline();
        // Centred using the outline paint's width: a 300 px view with 200 px of text starts at x
        // 50.
        float x = (lenth - strokPaint.measureText(text)) / 2;

        // super.onDraw is never called, so these two passes are the only drawing of the text.
        canvas.drawText(text, x, textMiddle, strokPaint);
        canvas.drawText(text, x, textMiddle, gradientPaint);
    }
}
