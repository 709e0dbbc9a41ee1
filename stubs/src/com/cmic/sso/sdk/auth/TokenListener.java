// Stand-in for the carrier sign-in SDK's TokenListener: receives the answer of a token request as JSON.
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(JSONObject jsonObject);
}
