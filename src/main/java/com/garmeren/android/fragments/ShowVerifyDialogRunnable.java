/*
 * Shows a yes/no prompt asking whether to verify now. Choosing no closes it and posts a
 * LoginSwitchEvent. Choosing go now replaces it with a second dialog that holds an ID field, a
 * verify button wired to VerifyClickListener and a cancel button wired to CancelClickListener.
 */
package com.garmeren.android.fragments;

import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;

class ShowVerifyDialogRunnable implements Runnable {
    final DescriptionSubmitCallback descriptionSubmit;
    ShowVerifyDialogRunnable(DescriptionSubmitCallback caller){
        descriptionSubmit = caller;
    }
    @Override
    public void run() {
        AlertDialog dialog = new AlertDialog.Builder(descriptionSubmit.weProProfile.profile.submit.fragment.mActivity, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage("Verify now?")
                .setNegativeButton(R.string.no, (dialog1, which) -> {
                    dialog1.dismiss();
                    EventBus.getBus().post(new LoginSwitchEvent(39));
                })
                .setPositiveButton(R.string.go_now, (dialog1, which) -> {
                    dialog1.dismiss();
                    View view = LayoutInflater.from(descriptionSubmit.weProProfile.profile.submit.fragment.mActivity).inflate(R.layout.verfied_dialog_view, null);
                    TextView verifiedButton = view.findViewById(R.id.verified_button);
                    EditText setVerifyID = view.findViewById(R.id.set_verify_id);
                    TextView cancelAction = view.findViewById(R.id.cancel_action_button);
                    // Inside these lambdas, this is the enclosing ShowVerifyDialogRunnable. Both
                    // listeners use it to reach the fragment through the callback chain.
                    cancelAction.setOnClickListener(new CancelClickListener(this));
                    verifiedButton.setOnClickListener(new VerifyClickListener(this, setVerifyID));
                    AlertDialog.Builder builder = new AlertDialog.Builder(descriptionSubmit.weProProfile.profile.submit.fragment.mActivity, R.style.GarmerenDialog);
                    builder.setView(view);
                    builder.create();
                    // The shown dialog is stored on SubmitCallback so it can be reached later
                    // through the same chain that the listeners hold.
                    descriptionSubmit.weProProfile.profile.submit.verifyDialog = builder.show();
                    // Touching outside does not close the ID dialog, so it stays open until one of
                    // its buttons or Back closes it.
                    descriptionSubmit.weProProfile.profile.submit.verifyDialog.setCanceledOnTouchOutside(false);
                })

                .create();
        // The same rule holds for the first prompt, so the user has to answer yes or no with a
        // button or leave with Back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
