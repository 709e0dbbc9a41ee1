/*
 * Shows a dialog with six pin input fields and checks what is typed against a given passcode,
 * reporting through a VerifiersResultListener. show stores the listener, and init inflates the
 * layout, wires one shared TextWatcher and one focus listener to all six fields, and displays the
 * dialog. The listener must therefore be set before the last field is filled. The focus listener
 * tracks the current field and clears it, and the watcher moves focus onward after each entry and
 * compares the joined text on the sixth. A mismatch clears all fields after a short delay and
 * starts again at the first.
 */
package com.garmeren.module.multirtc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;

public class VerifiersDialog {

    private final Activity activity;
    private AlertDialog dialog;
    private View.OnFocusChangeListener onFocusChangeListener;
    /**
     * Set by the focus listener; the shared watcher uses it, not the Editable, to know which field
     * was typed into.
     */
    private EditText currentPinView;
    private EditText phonePinView1;
    private EditText phonePinView2;
    private EditText phonePinView3;
    private EditText phonePinView4;
    private EditText phonePinView5;
    private EditText phonePinView6;
    private TextWatcher textWatcher;
    private String passcode;
    private VerifiersResultListener listener;

    public VerifiersDialog(Activity activity) {
        this.activity = activity;
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing a field with setText("") also runs this watcher, and such empty text
                // returns here without moving focus.
                if (TextUtils.isEmpty(editable.toString())) {
                    return;
                }
                if (currentPinView == null || currentPinView.getText().toString().length() == 0) {
                    return;
                }
                if (currentPinView == phonePinView1) {
                    // requestFocus triggers the focus listener, which makes the next field current
                    // and empties it before the next keystroke.
                    phonePinView2.requestFocus();
                } else if (currentPinView == phonePinView2) {
                    phonePinView3.requestFocus();
                } else if (currentPinView == phonePinView3) {
                    phonePinView4.requestFocus();
                } else if (currentPinView == phonePinView4) {
                    phonePinView5.requestFocus();
                } else if (currentPinView == phonePinView5) {
                    phonePinView6.requestFocus();
                } else if (currentPinView == phonePinView6) {
                    // With a null or empty passcode nothing is compared and neither listener
                    // method is called.
                    if (!TextUtils.isEmpty(passcode)) {
                        // Example: fields holding 1, 2, 3, 4, 5 and 6 join to "123456", which must
                        // equal passcode exactly, length included.
                        String inputNumb = phonePinView1.getText().toString() + phonePinView2.getText().toString() + phonePinView3.getText().toString() + phonePinView4.getText().toString()
                                + phonePinView5.getText().toString() + phonePinView6.getText().toString();
                        if (inputNumb.equals(passcode)) {
                            SystemUtil.hideSoftKeyboard(currentPinView);
                            listener.success();
                        } else {
                            listener.error();
                            // The wait runs on its own thread so the UI thread is not blocked, and
                            // the clearing is posted back with runOnUiThread because views may
                            // only be touched there.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(900);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                phonePinView1.setText("");
                                                phonePinView2.setText("");
                                                phonePinView3.setText("");
                                                phonePinView4.setText("");
                                                phonePinView5.setText("");
                                                phonePinView6.setText("");
                                                // Returning focus to the first field makes it
                                                // current again for the next attempt.
                                                phonePinView1.requestFocus();
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        };
        onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus matters; a field that loses focus keeps its text.
                if (b) {
                    if (view instanceof EditText) {
                        currentPinView = (EditText) view;
                        currentPinView.setText("");
                    }
                }
            }
        };
    }

    /**
     * Only stores the listener; the dialog itself is displayed by init.
     */
    public void show(VerifiersResultListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        // dialog is assigned only in init, so this needs init to have run first.
        dialog.dismiss();
    }

    public void init(String passcode) {
        this.passcode = passcode;
        View setDialogView = LayoutInflater.from(activity).inflate(R.layout.password_set_dialog, null);
        phonePinView1 = setDialogView.findViewById(R.id.phone_pin_view_1);
        phonePinView2 = setDialogView.findViewById(R.id.phone_pin_view_2);
        phonePinView3 = setDialogView.findViewById(R.id.phone_pin_view_3);
        phonePinView4 = setDialogView.findViewById(R.id.phone_pin_view_4);
        phonePinView5 = setDialogView.findViewById(R.id.phone_pin_view_5);
        phonePinView6 = setDialogView.findViewById(R.id.phone_pin_view_6);
        phonePinView1.addTextChangedListener(textWatcher);
        phonePinView2.addTextChangedListener(textWatcher);
        phonePinView3.addTextChangedListener(textWatcher);
        phonePinView4.addTextChangedListener(textWatcher);
        phonePinView5.addTextChangedListener(textWatcher);
        phonePinView6.addTextChangedListener(textWatcher);
        phonePinView1.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView2.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView3.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView4.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView5.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView6.setOnFocusChangeListener(onFocusChangeListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.GarmerenDialog);
        builder.setView(setDialogView);
        builder.create();
        // show builds and displays the dialog at once, and the returned AlertDialog is kept for
        // dismiss.
        dialog = builder.show();
    }
}
