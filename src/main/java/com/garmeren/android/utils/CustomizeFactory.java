/*
 * Builds customisable UI parts from a class name by reflection, so the class is chosen at runtime.
 * Any failure in lookup, construction, invocation or cast is logged; the menu then falls back to a
 * CategoryView and the tile to null.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.KMenuView;

/**
 * Creates the menus and tiles of a customize package by class name.
 */
public class CustomizeFactory {

    /**
     * The menu class, built with its (Activity) constructor; the default menu when it cannot be
     * made.
     */
    public static KMenuView createKMenu(Activity activity, String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // The class needs a public constructor that takes exactly an Activity; a class that is
            // not a KMenuView fails the cast and also gets the fallback.
            return (KMenuView) clazz.getConstructor(Activity.class).newInstance(activity);
        } catch (Exception e) {
            CLog.e("CustomizeFactory", "createKMenu " + className + " " + e);
            return new CategoryView(activity);
        }
    }

    /**
     * The tile class, built by its static creator(Context, ViewGroup), or null.
     */
    public static BaseViewHolder createViewHolder(Activity activity, String className, ViewGroup parent) {
        try {
            Class<?> clazz = Class.forName(className);
            // invoke(null, ...) needs creator to be a public static method; a missing method or a
            // wrong return type lands in the catch, so callers must handle null.
            return (BaseViewHolder) clazz.getMethod("creator", Context.class, ViewGroup.class).invoke(null, activity, parent);
        } catch (Exception e) {
            CLog.e("CustomizeFactory", "createViewHolder " + className + " " + e);
            return null;
        }
    }
}
