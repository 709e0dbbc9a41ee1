// Stand-in for Leonids' ParticleSystem: emits drawable particles from a point, moving, spinning and fading, drawn over a parent view.
package com.plattysoft.leonids;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {
    private final ViewGroup mParent;
    private final int mMaxParticles;
    private final Drawable mDrawable;
    private final long mTimeToLive;
    private final Random mRandom = new Random();
    private final List<float[]> mParticles = new ArrayList<>();
    private float mMinScale = 1f, mMaxScale = 1f;
    private float mMinSpeed, mMaxSpeed;
    private int mMinAngle, mMaxAngle;
    private float mMinRotationSpeed, mMaxRotationSpeed;
    private float mAccelerationX, mAccelerationY;
    private long mFadeOutDuration;
    private Interpolator mFadeOutInterpolator = new LinearInterpolator();
    private ValueAnimator mAnimator;
    private ParticleField mField;
    private int mEmitterX, mEmitterY;
    private long mEmitInterval;
    private long mLastEmit;
    private long mLastTime;
    private boolean mEmitting;

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive, ViewGroup parentView) {
        mParent = parentView;
        mMaxParticles = maxParticles;
        mDrawable = drawable;
        mTimeToLive = timeToLive;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        mMinScale = minScale;
        mMaxScale = maxScale;
        return this;
    }

    /** Speeds in pixels per millisecond, angles in degrees (0 is to the right, 90 down). */
    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        mMinSpeed = speedMin;
        mMaxSpeed = speedMax;
        mMinAngle = minAngle;
        mMaxAngle = maxAngle;
        return this;
    }

    /** Degrees per second. */
    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        mMinRotationSpeed = minRotationSpeed;
        mMaxRotationSpeed = maxRotationSpeed;
        return this;
    }

    /** Pixels per square millisecond along the angle given in degrees. */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        mAccelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        mAccelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        mFadeOutDuration = milliseconds;
        mFadeOutInterpolator = interpolator;
        return this;
    }

    /** Emits particlesPerSecond from (emitterX, emitterY) in the parent until stopEmitting or cancel. */
    public void emit(int emitterX, int emitterY, int particlesPerSecond) {
        mEmitterX = emitterX;
        mEmitterY = emitterY;
        mEmitInterval = Math.max(1, 1000 / Math.max(1, particlesPerSecond));
        mEmitting = true;
        if (mField == null) {
            mField = new ParticleField(mParent.getContext());
            mParent.addView(mField, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mLastTime = mLastEmit = System.currentTimeMillis();
        mAnimator = ValueAnimator.ofInt(0, 1);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                step(System.currentTimeMillis());
            }
        });
        mAnimator.start();
    }

    public void stopEmitting() {
        mEmitting = false;
    }

    public void cancel() {
        mEmitting = false;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mParticles.clear();
        if (mField != null) {
            mParent.removeView(mField);
            mField = null;
        }
    }

    private float range(float min, float max) {
        return min + mRandom.nextFloat() * (max - min);
    }

    private void step(long now) {
        long dt = now - mLastTime;
        mLastTime = now;
        while (mEmitting && now - mLastEmit >= mEmitInterval) {
            mLastEmit += mEmitInterval;
            if (mParticles.size() < mMaxParticles) {
                float speed = range(mMinSpeed, mMaxSpeed);
                double angle = Math.toRadians(range(mMinAngle, mMaxAngle));
                // x, y, vx, vy, rotation, rotation speed, scale, age
                mParticles.add(new float[]{mEmitterX, mEmitterY, (float) (speed * Math.cos(angle)), (float) (speed * Math.sin(angle)),
                        0, range(mMinRotationSpeed, mMaxRotationSpeed), range(mMinScale, mMaxScale), 0});
            }
        }
        for (Iterator<float[]> it = mParticles.iterator(); it.hasNext(); ) {
            float[] p = it.next();
            p[7] += dt;
            if (p[7] >= mTimeToLive) {
                it.remove();
                continue;
            }
            p[2] += mAccelerationX * dt;
            p[3] += mAccelerationY * dt;
            p[0] += p[2] * dt;
            p[1] += p[3] * dt;
            p[4] += p[5] * dt / 1000f;
        }
        if (mField != null) {
            mField.invalidate();
        }
        if (!mEmitting && mParticles.isEmpty() && mAnimator != null) {
            mAnimator.cancel();
        }
    }

    private class ParticleField extends View {
        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = mDrawable.getIntrinsicWidth() > 0 ? mDrawable.getIntrinsicWidth() : 24;
            int h = mDrawable.getIntrinsicHeight() > 0 ? mDrawable.getIntrinsicHeight() : 24;
            for (float[] p : mParticles) {
                float left = mTimeToLive - p[7];
                int alpha = 255;
                if (mFadeOutDuration > 0 && left < mFadeOutDuration) {
                    alpha = (int) (255 * (1 - mFadeOutInterpolator.getInterpolation(1 - left / mFadeOutDuration)));
                }
                canvas.save();
                canvas.translate(p[0], p[1]);
                canvas.rotate(p[4]);
                canvas.scale(p[6], p[6]);
                mDrawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);
                mDrawable.setAlpha(alpha);
                mDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
