// Stand-in for the phone-number sign-in SDK's ReportManager: records sign-in outcomes, here to the log.
package com.mobile.auth.gatewayauth.report;

import android.content.Context;
import android.util.Log;

import com.mobile.auth.gatewayauth.model.UStruct;

public final class ReportManager {
    private static ReportManager sInstance;

    private ReportManager() {
    }

    public static synchronized ReportManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReportManager();
        }
        return sInstance;
    }

    public void report(UStruct struct) {
        Log.i("ReportManager", "start=" + struct.getStartTime() + " end=" + struct.getEndTime() + " ms=" + struct.getWholeMS()
                + " success=" + struct.isSuccess() + " fail=" + struct.getFailRet());
    }
}
