/*
 * Runs on the UI thread after a points claim, logging success, showing a short toast with the
 * chat's point amount and posting UpDateActionBarPoints so the action bar's points refresh.
 */
package com.garmeren.android.utils;

import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;

class ShareHelperPointsRunnable implements Runnable {
    final ShareHelperCommentCallback commentCallback;

    ShareHelperPointsRunnable(ShareHelperCommentCallback commentCallback1) {
        commentCallback = commentCallback1;
    }

    @Override
    public void run() {
        CLog.e("TAG", "=======领取成功=======");
        // The message is the first string resource, then chat.Points, then the second resource,
        // joined with no added spaces.
        Toast.makeText(commentCallback.activity, commentCallback.activity.getString(R.string.claim_point_info1) + commentCallback.chat.Points
                + commentCallback.activity.getString(R.string.claim_point_info2), Toast.LENGTH_SHORT).show();
//                为了刷新积分增加事件
        EventBus.getBus().post(new UpDateActionBarPoints(true));
    }
}
