/*
 * Posts a ShareEntry to LinkedIn in two stages. First it initialises a LinkedIn session that asks
 * for basic-profile read and share write scopes. Once auth succeeds, it POSTs a JSON share to the
 * people shares endpoint through APIHelper. The user sees the outcome only as short toasts.
 * sendSilent does nothing.
 */
package com.garmeren.android.plugin.linkedin;

import android.app.Activity;
import android.widget.Toast;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;

import org.json.JSONObject;

public class ShareSDKCore implements ShareCore {
    private static final String TAG = "ShareSDKCore";

    @Override
    public void sendShare(final Activity activity, final ShareEntry entry) {
        LISessionManager.getInstance(activity).init(activity, buildScope(), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                String url = "https://api.linkedin.com/v1/people/~/shares";
                // The JSON is built by string concatenation, so each field goes through jsonEscape
                // to keep quotes and backslashes from breaking it. A null field becomes the quoted
                // text "null", not JSON null: a null entry.image gives "submitted-image-url":
                // "null".
                String payload = "{" +
                            "  \"content\": {" +
                            "    \"title\":\""+jsonEscape(entry.title)+"\"," +
                            "    \"description\": \"" + jsonEscape(entry.content) + "\"," +
                            "    \"submitted-url\": \""+jsonEscape(entry.url)+"\"," +
                            "    \"submitted-image-url\": \"" + jsonEscape(entry.image) + "\"" +
                            "},  \"visibility\": {" +
                            "    \"code\": \"anyone\"" +
                            "}" +
                            "}";

                APIHelper apiHelper = APIHelper.getInstance(activity);
                apiHelper.postRequest(activity, url, payload, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse apiResponse) {
                        // Success!
                        if(apiResponse.getStatusCode() == 201){
                            // A success callback whose status is anything other than 201 shows no
                            // toast at all.
                            Toast.makeText(activity,"success!!!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onApiError(LIApiError liApiError) {
                        Toast.makeText(activity,"Failed!!!", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onAuthError(LIAuthError error) {
                // An auth failure shows the same toast as an API failure, so the two cannot be
                // told apart.
                Toast.makeText(activity,"Failed!!!", Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    @Override
    public void sendSilent(Activity activity, ShareEntry entry) {

    }

    // Scopes for reading the basic profile and posting shares
    private Scope buildScope() {
        return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE);
    }

    // Escapes a value for use inside a JSON string literal
    private static String jsonEscape(String value) {
        // The four letters are returned bare, and the payload then wraps them in quotes.
        if (value == null) {
            return "null";
        }
        // JSONObject.quote adds surrounding quotes and escapes the content, and the substring
        // strips those outer quotes. For example, the text He said "hi" is quoted as "He said
        // \"hi\"" and returned as He said \"hi\".
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

}
