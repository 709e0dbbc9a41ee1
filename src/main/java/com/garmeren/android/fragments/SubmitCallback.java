/*
 * Handles the reply to the first profile submit. It starts ProfileRunnable on the UI thread when
 * the submit succeeded or when a WePro step has already set submitOk.
 */
package com.garmeren.android.fragments;

import android.support.v7.app.AlertDialog;

import com.garmeren.android.httpproxy.callback.BaseCallback;

/**
 * 初始化用户信息回调
 */
class SubmitCallback extends BaseCallback {
    /**
     * Set by ShowVerifyDialogRunnable to the verify dialog it shows.
     */
    AlertDialog verifyDialog;
    final CreateProfileFragment fragment;
    SubmitCallback(CreateProfileFragment caller){
        fragment = caller;
    }
    @Override
    public void callback() {
        if (ret == 1 || fragment.submitOk) {
            fragment.mActivity.runOnUiThread(new ProfileRunnable(this));
        }
    }
}
