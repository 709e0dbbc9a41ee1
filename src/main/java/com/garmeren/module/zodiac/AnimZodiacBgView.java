/*
 * Shows a zodiac picture with optional animated layers: a background, a shine and confetti, plus a
 * content image on top, all found by id among this layout's own children. show looks up the four
 * child views and sets which layers are visible, so it must run before setContentImage, which
 * writes into a view only show has assigned.
 */
package com.garmeren.module.zodiac;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeren.android.R;

public class AnimZodiacBgView extends RelativeLayout {
    private ImageView confettiView;
    private ImageView shineView;
    private ImageView bgView;
    private ImageView contentView;

    public AnimZodiacBgView(Context context) {
        super(context);
    }

    public AnimZodiacBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimZodiacBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each flag switches one layer between VISIBLE and GONE. Only the layers made visible get an
     * animation: the shine rotates left and the confetti rotates right, each loaded from its anim
     * resource. The background layer is only shown or hidden.
     */
    public void show(boolean rollBgView, boolean shineFrontView, boolean confettiFrontView) {
        confettiView = (ImageView) findViewById(R.id.confetti_zodiac_view);
        shineView = (ImageView) findViewById(R.id.shine_zodiac_view);
        bgView = (ImageView) findViewById(R.id.bg_zodiac_view);
        contentView = (ImageView) findViewById(R.id.image_zodiac_view);
        bgView.setVisibility(rollBgView ? VISIBLE : GONE);
        shineView.setVisibility(shineFrontView ? VISIBLE : GONE);
        confettiView.setVisibility(confettiFrontView ? VISIBLE : GONE);

        if (shineFrontView) {
            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.zodiac_rotation_left);
            shineView.startAnimation(rotation);
        }
        if (confettiFrontView) {
            Animation rotationR = AnimationUtils.loadAnimation(getContext(), R.anim.zodiac_rotation_right);
            confettiView.startAnimation(rotationR);
        }

    }

    /**
     * contentView is null until show has run once, so this call depends on that order.
     */
    public void setContentImage(Bitmap bitmap) {
        contentView.setImageBitmap(bitmap);
    }
}
