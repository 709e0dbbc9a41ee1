// Stand-in for the game engine's host activity, which shows a 3D model loaded from a url.
package com.garmeren.android.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UnityPlayerActivity extends Activity {

    /**
     * Puts the model's name, url and version into the extras model_name, model_url and
     * model_version, the keys the started activity must read.
     */
    public static void show(Context context, String modelName, String modelUrl, int modelVersion) {
        Intent intent = new Intent(context, UnityPlayerActivity.class);
        intent.putExtra("model_name", modelName);
        intent.putExtra("model_url", modelUrl);
        intent.putExtra("model_version", modelVersion);
        context.startActivity(intent);
    }
}
