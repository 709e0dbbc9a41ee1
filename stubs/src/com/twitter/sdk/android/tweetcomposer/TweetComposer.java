// Stand-in for the Twitter kit's TweetComposer: hands the text, link and image to Android's share sheet.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {

    public static class Builder {
        private final Context mContext;
        private String mText;
        private URL mUrl;
        private Uri mImageUri;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Builder url(URL url) {
            mUrl = url;
            return this;
        }

        public Builder image(Uri imageUri) {
            mImageUri = imageUri;
            return this;
        }

        private Intent createIntent() {
            StringBuilder text = new StringBuilder();
            if (mText != null) {
                text.append(mText);
            }
            if (mUrl != null) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(mUrl.toString());
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_TEXT, text.toString());
            if (mImageUri != null) {
                send.putExtra(Intent.EXTRA_STREAM, mImageUri);
                send.setType("image/*");
            } else {
                send.setType("text/plain");
            }
            // Any app may take the share here; the kit aims at the Twitter app and falls back to a
            // web tweet page.
            Intent chooser = Intent.createChooser(send, null);
            if (!(mContext instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return chooser;
        }

        public void show() {
            mContext.startActivity(createIntent());
        }
    }
}
