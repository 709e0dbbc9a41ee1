/*
 * Click handler for the verify button. With an empty ID it only shows a toast. Otherwise it builds
 * a GET request to vceDomain carrying the trimmed last name, first name and entered ID, sends it
 * asynchronously with OkHttp and hands the reply to VerifyRequestCallback.
 */
package com.garmeren.android.fragments;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class VerifyClickListener implements View.OnClickListener {
    final ShowVerifyDialogRunnable showVerifyDialog;
    final EditText setVerifyID;
    VerifyClickListener(ShowVerifyDialogRunnable caller, EditText editText){
        showVerifyDialog = caller;
        setVerifyID = editText;
    }

    @Override
    public void onClick(View view) {
        // Trimming first means an ID made only of spaces counts as empty and sends nothing.
        if (TextUtils.isEmpty(setVerifyID.getText().toString().trim())) {
            Toast.makeText(showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity, "Please enter ID...",
                    Toast.LENGTH_SHORT).show();
        } else {
            Request.Builder builder = new Request.Builder();
            // Each value is percent-encoded by Uri.encode, so "Ann Lee" is sent as Ann%20Lee and
            // an ampersand in a name cannot split the query.
            builder.url(AppConfiguration.get().vceDomain  + "?lastname="+Uri.encode(showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.lastNameBox.getText().toString().trim())+
                    "&firstname="+Uri.encode(showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.firstNameBox.getText().toString().trim())+
                    "&license="+Uri.encode(setVerifyID.getText().toString().trim()));
            CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // This replaces the process-wide default cookie handler each time the button is
            // clicked.
            CookieHandler.setDefault(manager);
            // A new client is built on each click, with 15-second connect, read and write
            // timeouts. A timeout ends in VerifyRequestCallback.onFailure.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15000, TimeUnit.MILLISECONDS)
                    .readTimeout(15000, TimeUnit.MILLISECONDS)
                    .writeTimeout(15000, TimeUnit.MILLISECONDS)
                    .build();
            Call call = okHttpClient.newCall(builder.build());
            // enqueue returns at once and OkHttp runs the callback off the UI thread. That is why
            // VerifyRequestCallback posts all its UI work with runOnUiThread.
            call.enqueue(new VerifyRequestCallback(this));
        }
    }
}
