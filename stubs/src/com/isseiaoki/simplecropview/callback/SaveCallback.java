// Stand-in for SimpleCropView's SaveCallback: hands over the Uri the crop was written to.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback extends Callback {
    void onSuccess(Uri outputUri);
}
