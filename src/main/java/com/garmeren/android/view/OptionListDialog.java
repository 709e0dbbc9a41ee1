/*
 * Shows the options' names as an AlertDialog list hosted in a DialogFragment. When a row is
 * picked, the dialog is dismissed and the option's integer value goes to the listener. show sets
 * the options and listener as fields rather than as arguments. A fragment recreated by the system
 * therefore starts with an empty list and no listener.
 */
package com.garmeren.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import com.garmeren.android.httpproxy.NameValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom list of options. Each NameValue shows its name; its number is what onOptionSelected
 * receives. A line whose number is -1 is shown only as text and cannot be picked.
 */
public class OptionListDialog extends DialogFragment {

    public interface OnOptionActionListener {
        void onOptionSelected(int option);
    }

    private List<NameValue> options = new ArrayList<>();
    private OnOptionActionListener listener;

    public static void show(FragmentActivity activity, List<NameValue> options, OnOptionActionListener listener) {
        OptionListDialog dialog = new OptionListDialog();
        dialog.options.addAll(options);
        dialog.listener = listener;
        dialog.show(activity.getSupportFragmentManager(), "optionlist");
    }

    private int valueAt(int index) {
        // The value must be a Number. Any other type throws ClassCastException here, and a null
        // value throws NullPointerException.
        return ((Number) options.get(index).value).intValue();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> names = new ArrayList<>();
        for (NameValue option : options) {
            names.add(option.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names) {
            @Override
            public boolean areAllItemsEnabled() {
                // Reporting that not all items are enabled makes the list check isEnabled for each
                // row.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows whose value is -1 cannot be tapped, so onClick never receives them.
                return valueAt(position) != -1;
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the listener is called. valueAt still
                        // works afterwards because the options list stays in the fragment.
                        dismiss();
                        if (listener != null) {
                            listener.onOptionSelected(valueAt(which));
                        }
                    }
                })
                .create();
    }
}
