package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick photos with the system picker and returns their local paths in the "photos"
 * extra; picked content is copied to the cache first so callers always get a readable file, named
 * as the app names its photos ("<ms>.img"). PickVideoActivity and PickFileActivity use the same
 * flow with another type, extra and name.
 */
public class PickPhotoActivity extends DefaultActivity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType(getIntent().getStringExtra("mime"));
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra("max", 1) > 1);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK)
            return;
        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        int max = getIntent().getIntExtra("max", 1);
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            if (paths.size() >= max)
                break;
            String path = toLocalPath(uri);
            if (path != null)
                paths.add(path);
        }
        if (paths.isEmpty() || paths.size() < getIntent().getIntExtra("min", 1)) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            String key = getIntent().getStringExtra("key");
            if ("path".equals(key))
                result.putExtra(key, paths.get(0));
            else
                result.putExtra(key, paths.toArray(new String[paths.size()]));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /**
     * The copy's name: "<ms>.img", as the app's camera names its photos.
     */
    protected String copyName(long ms, String name) {
        return ms + ".img";
    }

    private String toLocalPath(Uri uri) {
        String name = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        if (name == null)
            name = uri.getLastPathSegment();
        File dir = new File(getCacheDir(), "pick");
        long ms = System.currentTimeMillis();
        while (new File(dir, copyName(ms, new File(name).getName())).exists())
            ms++;
        File file = new File(dir, copyName(ms, new File(name).getName()));
        file.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    static void pick(Activity activity, Class<?> picker, String mime, String key, int min, int max, int requestCode) {
        Intent intent = new Intent(activity, picker);
        intent.putExtra("mime", mime);
        intent.putExtra("key", key);
        intent.putExtra("min", min);
        intent.putExtra("max", max);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void pickPhoto(Activity activity, int maxCount) {
        pickPhoto(activity, 2, maxCount);
    }

    public static void pickPhoto(Activity activity, int requestCode, int maxCount) {
        pick(activity, PickPhotoActivity.class, "image/*", "photos", 1, maxCount, requestCode);
    }

    /**
     * Photos only, between minCount and maxCount of them.
     */
    public static void pickOnlyPhoto(Activity activity, int minCount, int maxCount) {
        pick(activity, PickPhotoActivity.class, "image/*", "photos", minCount, maxCount, 2);
    }

    /**
     * The picked photo is posted by the caller's result handler (request code 25).
     */
    public static void pickPhotoForBroadcast(Activity activity, int maxCount) {
        pick(activity, PickPhotoActivity.class, "image/*", "photos", 1, maxCount, 25);
    }
}
