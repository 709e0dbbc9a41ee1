/*
 * Contract each payment plugin implements; PayProxy calls pay or beInstalled on it, then forwards
 * activity results and destroy to it.
 */
package com.garmeren.android.common.pay;

import android.app.Activity;
import android.content.Intent;

public interface PayCore {

    public void pay(Activity activity, PayEntry entry, PayCallback callback);

    public boolean beInstalled(Activity context);

    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void destroy();
}
