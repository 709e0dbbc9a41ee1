// Stand-in for FirebaseUI's sign-in screen: no identity provider is reachable, so it ends at once with ERROR_NO_NETWORK.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, IdpResponse.ERROR_NO_NETWORK));
        finish();
    }
}
