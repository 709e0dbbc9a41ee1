/*
 * Wraps a Picasso Target so that it stays reachable for one load. hold creates the wrapper and
 * adds it to a static set. onBitmapLoaded and onBitmapFailed remove it and then delegate, while
 * onPrepareLoad only delegates.
 */
package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Picasso target decorator that keeps itself, and so the target it delegates to, strongly held
 * until the load succeeds or fails. Picasso holds a Target only weakly, so an anonymous one that
 * nothing else holds can be collected before either callback runs.
 */
public class HeldTarget implements Target {

    /**
     * Synchronized so that concurrent holds and removals do not corrupt the set. Equality is by
     * identity, so each hold adds a separate entry.
     */
    private static final Set<HeldTarget> held = Collections.synchronizedSet(new HashSet<HeldTarget>());

    private final Target target;

    private HeldTarget(Target target) {
        this.target = target;
    }

    /**
     * The returned wrapper, not the given target, is what must be passed to Picasso; otherwise the
     * entry never leaves the set.
     */
    public static Target hold(Target target) {
        HeldTarget heldTarget = new HeldTarget(target);
        held.add(heldTarget);
        return heldTarget;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // The wrapper is removed before delegating, so a delegate that throws still lets it go.
        held.remove(this);
        target.onBitmapLoaded(bitmap, from);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        held.remove(this);
        target.onBitmapFailed(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // The load is still pending here, so the wrapper stays held.
        target.onPrepareLoad(placeHolderDrawable);
    }
}
