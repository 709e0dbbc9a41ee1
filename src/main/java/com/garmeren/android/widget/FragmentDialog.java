/*
 * Shows a titled AlertDialog around a given view inside a DialogFragment and keeps the most recent
 * instance in a static field. show creates and shows it, cancleDialog dismisses the remembered
 * one, and onDestroyView clears the field when that instance goes away.
 */
package com.garmeren.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog with a title around a content view. The last one shown can be closed from anywhere with
 * cancleDialog.
 */
public class FragmentDialog extends DialogFragment {

    /**
     * Holds only the latest dialog shown; showing another replaces it, so an earlier one can no
     * longer be closed through cancleDialog.
     */
    private static FragmentDialog current;

    private String title;
    private View contentView;

    public static FragmentDialog show(FragmentActivity activity, String title, View contentView) {
        FragmentDialog dialog = new FragmentDialog();
        dialog.title = title;
        dialog.contentView = contentView;
        dialog.show(activity.getSupportFragmentManager(), "fragmentdialog");
        current = dialog;
        return dialog;
    }

    public static void cancleDialog() {
        if (current != null) {
            current.dismissAllowingStateLoss();
            current = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A view can have only one parent, so it is detached from any earlier parent before being
        // set again.
        if (contentView != null && contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(contentView)
                .create();
    }

    @Override
    public void onDestroyView() {
        // Clears the field only while it still points here, so a newer dialog is not lost.
        if (current == this) {
            current = null;
        }
        super.onDestroyView();
    }
}
