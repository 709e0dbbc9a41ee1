// Stand-in for the datetimepicker library's DatePickerDialog: a dialog fragment around Android's DatePicker.
package com.android.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mCallback;
    private int mYear;
    private int mMonth;
    private int mDay;

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallback = callback;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear;
        dialog.mDay = dayOfMonth;
        return dialog;
    }

    /**
     * The chosen date is not saved in onSaveInstanceState, so a dialog rebuilt after a
     * configuration change starts from zeroed fields and a null callback, unlike the library's
     * dialog, which restores year, month and day.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker picker = new DatePicker(getActivity());
        picker.updateDate(mYear, mMonth, mDay);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mYear = picker.getYear();
                        mMonth = picker.getMonth();
                        mDay = picker.getDayOfMonth();
                        if (mCallback != null) {
                            mCallback.onDateSet(DatePickerDialog.this, mYear, mMonth, mDay);
                        }
                    }
                })
                .create();
    }
}
