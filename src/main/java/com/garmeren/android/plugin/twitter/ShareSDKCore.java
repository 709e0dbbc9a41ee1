/*
 * Opens the Twitter tweet composer for a ShareEntry. A photo share saves entry.icon as tmp.jpg in
 * the TMP directory and attaches it. Any other share runs on a new thread that loads entry.image,
 * or else entry.localImage, through Picasso. It saves the result to that same tmp.jpg and composes
 * with the title as text and the entry URL. Both branches attach the image the same way: a file
 * Uri below API 24, and a MediaStore content Uri from 24 on. Failures are only printed, and
 * sendSilent does nothing.
 */
package com.garmeren.android.plugin.twitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.utils.FileUtil;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareSDKCore implements ShareCore {
    private static final String TAG = "TwitterShareCore";

    @Override
    public void sendShare(final Activity activity, final ShareEntry entry) {
        if(entry.isSharePhoto){
            File file = FileUtil.getDirectory("TMP");
            // The TMP directory is created if missing, and every share reuses the one tmp.jpg
            // path, overwriting the last.
            file.mkdirs();
            File local_path = new File(file, "tmp.jpg");
            FileUtil.saveBitmap(entry.icon, local_path);
            TweetComposer.Builder builder = new TweetComposer.Builder(activity);
            // If saving the bitmap produced no file, the composer still opens, just without an
            // image.
            if(local_path.exists()){
                if (Build.VERSION.SDK_INT < 24) {
                    builder.image(Uri.fromFile(local_path));
                } else {
                    try {
                        String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(),local_path.getAbsolutePath(),"tmp.jpg",null);
                        // insertImage can return null, and then no image is attached.
                        if(url != null)
                            builder.image(Uri.parse(url));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            builder.show();
            // On API 24 and later the temporary file is deleted right after show() and the
            // MediaStore copy is kept; below that the composer reads the file itself.
            if(Build.VERSION.SDK_INT >= 24 && local_path.exists())
                FileUtil.deleteDirectory(local_path);
        }else {
            // Picasso's synchronous get() must not run on the main thread, so loading and
            // composing happen on this worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        File image = null;
                        // A remote image URL takes precedence over localImage, and if both are
                        // empty the tweet has no image.
                        if (!TextUtils.isEmpty(entry.image)) {
                            Bitmap bitmap = Picasso.with(activity).load(entry.image).get();
                            File file = FileUtil.getDirectory("TMP");
                            file.mkdirs();
                            image = new File(file, "tmp.jpg");
                            FileUtil.saveBitmap(bitmap, image);
                        } else if(!TextUtils.isEmpty(entry.localImage)){
                            File file = new File(entry.localImage);
                            Bitmap bitmap = Picasso.with(activity).load(file).get();
                            file = FileUtil.getDirectory("TMP");
                            file.mkdirs();
                            image = new File(file, "tmp.jpg");
                            FileUtil.saveBitmap(bitmap, image);
                        }

                        TweetComposer.Builder builder = new TweetComposer.Builder(activity)
                                .text(entry.title)
                                .url(new URL(entry.url));
                        if (image != null && image.exists()) {
                            if (Build.VERSION.SDK_INT < 24) {
                                builder.image(Uri.fromFile(image));
                            } else {
                                try {
                                    String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), image.getAbsolutePath(), "tmp.jpg", null);
                                    if (url != null)
                                        builder.image(Uri.parse(url));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        builder.show();
                        // This removes the temporary file the same way the photo branch does,
                        // keeping only the MediaStore copy.
                        if (Build.VERSION.SDK_INT >= 24 && image != null && image.exists())
                            FileUtil.deleteDirectory(image);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        // A Picasso load or file failure is printed, and no composer appears.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void sendSilent(Activity activity, ShareEntry entry) {

    }


}
