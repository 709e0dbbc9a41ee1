/*
 * Shows one full-screen, non-cancelable progress dialog and returns a ProgressChanger, through
 * which the uploader posts status text, completion or failure. The static dialog field allows one
 * instance at a time: show reuses it while it exists, and both complete and the confirm button
 * dismiss it and clear the field so the next show builds a new one. A failure reveals the confirm
 * button, which dismisses the dialog and then calls the OnCancelListener.
 */
package com.garmeren.android.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garmeren.android.R;

public class UploadProgressDialog extends DialogFragment {

    static final private String TAG = "UploadProgressDialog";

    /**
     * The current dialog, or null once complete or the confirm button has dismissed it.
     */
    static private UploadProgressDialog dialog;

    private String initText;

    private TextView progressTipView;

    private TextView confirmBtn;

    /**
     * Remembers a failure so that a view created after failure() still shows the confirm button.
     */
    private boolean failed;

    private OnCancelListener onCancelListener;

    private ProgressChanger progressChanger = new ProgressChanger() {
        @Override
        public void progressChanged(String result) {
            // Text sent before the view exists is dropped, and the view then starts from initText.
            if (progressTipView != null) {
                progressTipView.setText(result);
            }
        }

        @Override
        public void complete() {
            dismiss();
            dialog = null;
        }

        @Override
        public void failure() {
            failed = true;
            if (confirmBtn != null) {
                confirmBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View rootView = inflater.inflate(R.layout.dialog_broadcast_progress, container, false);

        progressTipView = (TextView) rootView.findViewById(R.id.broadcast_upload_tip);
        progressTipView.setText(initText);

        confirmBtn = (TextView) rootView.findViewById(R.id.confirm_btn);
        if (failed) {
            confirmBtn.setVisibility(View.VISIBLE);
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                dialog = null;
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                }
            }
        });


        return rootView;
    }

    /**
     * A second call while a dialog exists ignores the new text and listener and returns the
     * existing changer.
     */
    static public ProgressChanger show(FragmentActivity activity, String initText, OnCancelListener onCancelListener) {
        if (dialog == null) {
            dialog = new UploadProgressDialog();
            dialog.initText = initText;
            dialog.onCancelListener = onCancelListener;
            dialog.setCancelable(false);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.setTransition(0);
            dialog.show(ft, "uploadprogress");
        }
        return dialog.progressChanger;
    }

    public interface ProgressChanger {
        void progressChanged(String result);

        void complete();

        void failure();
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
