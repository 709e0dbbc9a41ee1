/*
 * Walks the whole view tree of a window and reports each shown control with a click listener that
 * a finger could not tap: it has no size, lies outside the window, or another view would take a
 * touch at its middle. collect recurses depth-first and marks everything below a list, pager or
 * scroll view so those checks are skipped there. target does the hit test and reaches judges its
 * answer. tap asserts the same reachability before sending a down and an up through the root view.
 * check optionally prints the tree and saves a picture, then fails on any reported control. The
 * only outside state read is the walk.out system property.
 */
package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a screen's controls are, as a finger finds them: a shown control (a view with a click listener) that is 0 px,
 * outside the window (unless a list, pager or scroll view holds it) or under another view that would take its touch.
 * With -Dwalk.out=DIR, each screen's views are printed with their place and size, and a picture is saved as DIR/name.png.
 */
final class ScreenCheck {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private ScreenCheck() {
    }

    /** The faults of the shown controls in the window that holds root. */
    static List<String> faults(View root) {
        List<String> faults = new ArrayList<>();
        // Starts at the root view, so a view deep inside still gets the whole window checked; the
        // same root is the origin for every hit test.
        collect(root.getRootView(), root.getRootView(), false, faults, "");
        return faults;
    }

    private static void collect(View window, View view, boolean scrolled, List<String> faults, String indent) {
        boolean print = System.getProperty("walk.out") != null;
        // A view that is not VISIBLE returns before its children, so nothing inside a hidden group
        // is checked or printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        Rect place = place(view);
        String fault = null;
        // Only views with a click listener are judged, but target also counts merely clickable
        // views as taking a touch, so those can cover a control.
        if (view.hasOnClickListeners()) {
            // Hit-tests at the middle of the window rectangle: a view at (10, 20) sized 100 x 40
            // is probed at (60, 40).
            View target = target(window, place.centerX(), place.centerY());
            // Size is tested first, so a 0 px control is reported once, not also as outside the
            // window.
            if (view.getWidth() <= 0 || view.getHeight() <= 0)
                fault = "0 px";
            else if (!scrolled && !inWindow(window, place))
                fault = "outside the window";
            else if (!scrolled && !reaches(view, target) && !behindAPage(view, target))
                fault = "under " + name(target);
        }
        if (fault != null)
            faults.add(name(view) + " " + place.toShortString() + ": " + fault);
        if (print)
            System.out.println(indent + name(view) + " " + place.toShortString() + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "") + (fault != null ? "  <-- " + fault : ""));
        // Once set, the flag stays true for all deeper views; the scroll container itself is still
        // judged with its parent's flag.
        boolean scrolls = scrolled || view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
                || view instanceof android.support.v7.widget.RecyclerView || view instanceof android.support.v4.view.ViewPager;
        // Folding the instanceof test into the loop condition makes the loop run zero times for a
        // view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(window, ((ViewGroup) view).getChildAt(i), scrolls, faults, indent + "  ");
    }

    /**
     * Window coordinates with the size from the last layout; a view never laid out gives an empty
     * rectangle at its position.
     */
    private static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static boolean inWindow(View window, Rect place) {
        // The whole rectangle must fit, so a control 1 px past the right edge is outside.
        return new Rect(0, 0, window.getWidth(), window.getHeight()).contains(place);
    }

    /** Whether the touch at the view's middle, which goes to target, reaches it: target is the view, a view inside it, or the list or row that holds it. */
    private static boolean reaches(View view, View target) {
        // Both directions count: the touch may land on a child drawn inside the control, or on a
        // list row or other clickable group that holds the control.
        return target != null && (inside(target, view) || inside(view, target));
    }

    private static boolean inside(View view, View group) {
        // Climbs the parent chain; the top view's parent is not a View, which ends the walk.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v == group)
                return true;
        return false;
    }

    /** Whether the view lies wholly behind cover, a page with a background that hides it from the user. */
    private static boolean behindAPage(View view, View cover) {
        // Needs an opaque background and full containment; a cover that only partly overlaps, or
        // shows through, does not count.
        return cover != null && cover.getBackground() != null && cover.getBackground().getOpacity() == PixelFormat.OPAQUE && place(cover).contains(place(view));
    }

    /** The view that a touch at (x, y) goes to: the topmost view there that takes taps, as ViewGroup hands a touch on. */
    private static View target(View view, int x, int y) {
        // An invisible view or a point outside its rectangle prunes that whole subtree.
        if (view.getVisibility() != View.VISIBLE || !place(view).contains(x, y))
            return null;
        // Children are tried from last to first, because later children draw on top, so the
        // topmost taker is found first.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View t = target(((ViewGroup) view).getChildAt(i), x, y);
            if (t != null)
                return t;
        }
        // When no child takes the touch, this view takes it only if it is clickable or has a
        // listener; null lets the parent try earlier siblings, then itself.
        return view.isClickable() || view.hasOnClickListeners() ? view : null;
    }

    private static String name(View view) {
        // A null target is named "nothing", so a control whose middle no view takes reads "under
        // nothing".
        if (view == null)
            return "nothing";
        String id = "";
        try {
            // Only positive ids are named; a generated id has no resource name, the lookup throws
            // Resources.NotFoundException, and the number is shown instead.
            id = view.getId() > 0 ? "/" + view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException e) {
            id = "/#" + view.getId();
        }
        return view.getClass().getSimpleName() + id;
    }

    /** Taps the control's middle as a finger does, through its window, once it is shown there and nothing covers it, and runs what the tap posted. */
    static void tap(View control) {
        View window = control.getRootView();
        Rect place = place(control);
        // isShown also needs every ancestor visible; the same hit test as collect, without the
        // scroll exemption, guards the tap.
        assertTrue(name(control) + " " + place.toShortString() + " shown in the window and reached at its middle", control.isShown() && !place.isEmpty()
                && inWindow(window, place) && reaches(control, target(window, place.centerX(), place.centerY())));
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and are sent to the root, so the real ViewGroups pick
        // the receiver just as collect predicted.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, place.centerX(), place.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, place.centerX(), place.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a list hands its row the tap once the press has shown
    }

    /** Fails on the faults of the window that holds root; with -Dwalk.out=DIR, prints its views first and saves its picture as DIR/name.png. */
    static void check(String name, View root) throws Exception {
        View window = root.getRootView();
        String dir = System.getProperty("walk.out");
        if (dir != null) {
            System.out.println("== " + name + " " + window.getWidth() + "x" + window.getHeight());
            // createBitmap rejects a zero width or height, so an unlaid window still gets a 1 x 1
            // picture.
            Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The result of mkdirs is ignored; a directory that cannot be made surfaces as the
            // FileOutputStream's exception.
            new File(dir).mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Comparing the list's text with "[]" puts every reported control into the failure
        // message, labelled with the screen's name.
        assertEquals(name, "[]", faults(window).toString());
    }
}
