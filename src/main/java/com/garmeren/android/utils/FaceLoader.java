/*
 * Loads one user's avatar into an ImageView or hands it as a Bitmap to a FaceHandler, and can join
 * several avatars into one picture. execute first reads the user's Face row; a row younger than
 * Constant.TIME_ONE_DAY is trusted, otherwise the avatar is fetched from the profile URL. If that
 * fails, loadProfile asks UserProxy for the host photo URL, and if that also fails it draws a
 * default face. Each outcome is written back through saveFace, so the next call within the window
 * skips the network. loadMulti writes its joined bitmap to picture/<upId>.img, which loadUpFace
 * reads back.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Face;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.JoinBitmaps;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each instance serves a single load call, and its fields stay captured for the Picasso and
 * network callbacks that finish the work later.
 */
public class FaceLoader {
    private Context mContext;
    private Long mUserId;
    private String mShortName;
    private int mColor;
    private int mSize;
    private ImageView mImageView;
    private FaceHandler mFaceHandler;

    /**
     * Built once when the class loads; a user id is appended to it, so user 42 maps to bucket +
     * "42".
     */
    public static String bucket = "http://" + TransferConfig.get().profileDomain + "/profile/";

    /**
     * The public load methods always pass exactly one of imageView and faceHandler as non-null,
     * and returnDefault and the callbacks rely on that.
     */
    private FaceLoader(Context mContext, Long mUserId, String mShortName, int mColor, int mSize, ImageView mImageView, FaceHandler faceHandler) {
        this.mContext = mContext;
        this.mUserId = mUserId;
        this.mShortName = mShortName;
        this.mColor = mColor;
        this.mSize = mSize;
        this.mImageView = mImageView;
        this.mFaceHandler = faceHandler;
    }

    /**
     * All failures end with the default face set on the view, so the view is never left without an
     * image by this loader.
     */
    public static void load(Context context, Long userId, String shortName, int color, int size, ImageView imageView) {
        new FaceLoader(context, userId, shortName, color, size, imageView, null).execute();
    }

    /**
     * The handler is called with the loaded bitmap, or with the default face when every source
     * fails.
     */
    public static void load(Context context, Long userId, String shortName, int color, int size, FaceHandler faceHandler) {
        new FaceLoader(context, userId, shortName, color, size, null, faceHandler).execute();
    }

    private void execute() {
        mFace = new Select().from(Face.class).where("id=?", mUserId).executeSingle();
        // A missing row or one older than Constant.TIME_ONE_DAY milliseconds goes to the network
        // branch; a recent row is used without any lookup.
        if (mFace != null && System.currentTimeMillis() - mFace.time < Constant.TIME_ONE_DAY) {
            // An empty stored URL records that an earlier lookup found no photo, so the default is
            // drawn straight away without a network call.
            if (!TextUtils.isEmpty(mFace.url)) {
                // Resizes to an mSize-square box and centre-crops, so every avatar comes out
                // square at the requested size.
                RequestCreator creator = Picasso.with(mContext).load(mFace.url).resize(mSize, mSize).centerCrop();
                if (mImageView != null) {
                    creator.into(mImageView);
                } else {
                    // A failure here delivers the default face to the handler.
                    creator.into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Drops the strong reference once Picasso has delivered, so the set
                            // does not grow with finished loads.
                            sPendingTargets.remove(this);
                            mFaceHandler.handleBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            sPendingTargets.remove(this);
                            returnDefault();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // Picasso calls this before it starts loading, which registers the
                            // target before any result can arrive.
                            sPendingTargets.add(this);
                        }
                    });
                }
            } else {
                returnDefault();
            }
        } else {
            // The default source is the bucket URL with the user id appended.
            String picasso = bucket + mUserId;
            // When profileRegion is in 21..40, TransferMgr supplies the download URL for
            // "profile/<id>" instead of the bucket URL.
            if (AppConfiguration.get().profileRegion != 0 && AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
                TransferMgr transferMgr = new TransferMgr(mContext);
                picasso = transferMgr.getDownloadUrl("profile/"+mUserId);
            }
            RequestCreator creator = Picasso.with(mContext).load(picasso).resize(mSize, mSize).centerCrop();
            if (mImageView != null) {
                creator.into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Rebuilds the same URL the request used, so the saved row points at the
                        // image that just loaded.
                        String bucket = FaceLoader.bucket + mUserId;
                        if (AppConfiguration.get().profileRegion != 0 && AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
                            TransferMgr transferMgr = new TransferMgr(mContext);
                            bucket = transferMgr.getDownloadUrl("profile/"+mUserId);
                        }
                        // Stores the URL and the current time, which opens a fresh window during
                        // which execute reuses this URL.
                        saveFace(bucket);
                    }

                    @Override
                    public void onError() {
                        // A failed profile image falls back to the host photo from the user's
                        // profile.
                        loadProfile();
                    }
                });
            } else {
                creator.into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        String bucket = FaceLoader.bucket + mUserId;
                        if (AppConfiguration.get().profileRegion != 0 && AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
                            TransferMgr transferMgr = new TransferMgr(mContext);
                            bucket = transferMgr.getDownloadUrl("profile/"+mUserId);
                        }
                        // Unregisters first, then records the URL before handing the bitmap to the
                        // handler.
                        sPendingTargets.remove(this);
                        saveFace(bucket);
                        mFaceHandler.handleBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        sPendingTargets.remove(this);
                        // The same fallback as the ImageView branch, after the target is released.
                        loadProfile();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        sPendingTargets.add(this);
                    }
                });
            }
        }
    }

    /**
     * The callback body is posted to mUIThreadHandler, so the Picasso calls and view updates run
     * on the thread that created this loader.
     */
    public void loadProfile() {
        UserProxy.getInstance().getProfile(mUserId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mUIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When there is no usable photo URL, an empty URL is saved, so calls
                        // within the next Constant.TIME_ONE_DAY draw the default face without
                        // asking the server again.
                        if (ret != 1 || event == null || TextUtils.isEmpty(event.HostPhotoUrl)) {
                            saveFace("");
                            returnDefault();
                        } else {
                            RequestCreator creator = Picasso.with(mContext).load(event.HostPhotoUrl).resize(mSize, mSize).centerCrop();
                            if (mImageView != null) {
                                creator.into(mImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // Saving the host photo URL lets the next fresh execute
                                        // load it directly.
                                        saveFace(event.HostPhotoUrl);
                                    }

                                    @Override
                                    public void onError() {
                                        // A URL that cannot be loaded is treated the same as no
                                        // photo.
                                        saveFace("");
                                        returnDefault();
                                    }
                                });
                            } else {
                                creator.into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        sPendingTargets.remove(this);
                                        saveFace(event.HostPhotoUrl);
                                        mFaceHandler.handleBitmap(bitmap);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {
                                        sPendingTargets.remove(this);
                                        saveFace("");
                                        returnDefault();
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                                        sPendingTargets.add(this);
                                    }
                                });
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Created when the instance is built, so it is bound to the Looper of the calling thread;
     * Android's Handler() throws on a thread without a Looper, so load must be called from such a
     * thread.
     */
    private Handler mUIThreadHandler = new Handler();
    /**
     * Set by execute and reused by saveFace, so an existing row is updated in place instead of a
     * second row being created.
     */
    private Face mFace;

    /**
     * Keeps pending handler Targets strongly reachable until Picasso delivers a result, since
     * Picasso itself holds them weakly.
     */
    private static final Set<Target> sPendingTargets = Collections.synchronizedSet(new HashSet<Target>());

    /**
     * Inserts a row when none was read and otherwise overwrites the URL and time. Either way the
     * freshness window restarts from now.
     */
    private void saveFace(String url) {
        if (mFace == null) {
            mFace = new Face(mUserId, url, System.currentTimeMillis());
            mFace.save();
        } else {
            mFace.id = mUserId;
            mFace.url = url;
            mFace.time = System.currentTimeMillis();
            mFace.save();
        }
    }

    /**
     * The fallback image is built from mShortName and mColor and goes to whichever target this
     * loader was given.
     */
    private void returnDefault() {
        Bitmap bmp = Util.drawDefaultFace(mShortName, mColor);
        if (mImageView != null) {
            mImageView.setImageBitmap(bmp);
        } else {
            mFaceHandler.handleBitmap(bmp);
        }
    }

    /**
     * Returns the stored URL whatever its age; the result is null when there is no row or the URL
     * is empty.
     */
    public static String getHeadIconUrl(Long userid) {
        Face face = new Select().from(Face.class).where("id=?", userid).executeSingle();
        if (face != null) {
            if (!TextUtils.isEmpty(face.url)) {
                return face.url;
            }
        }
        return null;
    }

    /**
     * Each face is requested at mSize / userids.length using integer division, so mSize 120 with 3
     * users gives 40-pixel faces. shortNames must be at least as long as userids. An empty userids
     * array starts no loads, and faceHandler is never called.
     */
    public static void loadMulti(Context mContext, Long mUserId, Long[] userids, String[] shortNames, int mSize, FaceHandler faceHandler) {
        AllHandler allHandler = new AllHandler(mUserId, userids.length, mSize, faceHandler);
        for (int i = 0; i < userids.length; ++i) {
            Long userid = userids[i];
            int color= Util.getBackgroundColor(userid);
            load(mContext, userid, shortNames[i], color, mSize / userids.length, new FaceHandler() {
                @Override
                public void handleBitmap(Bitmap bitmap) {
                    allHandler.trigger(bitmap);
                }
            });
        }
    }

    /**
     * Counts results for one loadMulti call and fires once, when the expected number of bitmaps
     * has arrived.
     */
    private static class AllHandler {
        private Long upId;
        private FaceHandler handler;
        int max = 0;
        Handler uiHandler = new Handler();
        /**
         * Bitmaps are kept in arrival order, not in the order of userids.
         */
        List<Bitmap> bmps = new ArrayList();
        int size = 0;

        public AllHandler(Long upId, int max, int size, FaceHandler handler) {
            this.upId = upId;
            this.max = max;
            this.size = size;
            this.handler = handler;
        }

        /**
         * Synchronized because every sub-load reports here and the list and count check must not
         * interleave. When the count reaches max, the joined bitmap is written to disk and the
         * handler is posted to uiHandler.
         */
        public synchronized void trigger(final Bitmap newBmp) {
            bmps.add(newBmp);
            if (max == bmps.size()) {
                final Bitmap bitmap = JoinBitmaps.createBitmap(size, size, bmps);
                File dir = FileUtil.getDirectory("picture");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try {
                    FileOutputStream out = new FileOutputStream(new File(dir, upId + ".img"));
                    // PNG is lossless, so Android ignores the quality value of 90.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();
                } catch (IOException e) {
                    // A failed write is only logged, and the handler still receives the joined
                    // bitmap.
                    e.printStackTrace();
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleBitmap(bitmap);
                    }
                });
            }
        }
    }

    public interface FaceHandler {
        void handleBitmap(Bitmap bitmap);
    }

    /**
     * Deleting the row makes the next execute for this user go to the network.
     */
    public static void removeFace(Long userid) {
        new Delete().from(Face.class).where("id=?", userid).execute();
    }

    /**
     * Uses the joined file from loadMulti only if it was modified less than six times
     * Constant.TIME_ONE_DAY ago. Returning false tells the caller it has to build the picture
     * again.
     */
    public static boolean loadUpFace(Context context, Long upId, ImageView imageView) {
        File file = FileUtil.getFile("picture", upId + ".img");
        if (file.exists() && (System.currentTimeMillis() - file.lastModified() < Constant.TIME_ONE_DAY * 6)) {
            Picasso.with(context).load(file).into(imageView);
            return true;
        }
        return false;
    }

    /**
     * Returns true once the file load has started; a decode failure calls nothing back, and a null
     * handler is allowed.
     */
    public static boolean loadUpFace(final Context context, Long upId, final FaceHandler faceHandler) {
        File file = FileUtil.getFile("picture", upId + ".img");
        if (file.exists() && (System.currentTimeMillis() - file.lastModified() < Constant.TIME_ONE_DAY * 6)) {
            Picasso.with(context).load(file).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (faceHandler != null) {
                        faceHandler.handleBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            return true;
        }
        return false;
    }


    /**
     * Rebuilds the same URL that execute requests, deletes the Face row, and invalidates Picasso's
     * memory entry for that URL.
     */
    public static void removeFaceCache(Context context, Long fUserid) {
        String picasso = bucket + fUserid;
        if (AppConfiguration.get().profileRegion != 0 && AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
            TransferMgr transferMgr = new TransferMgr(context);
            picasso = transferMgr.getDownloadUrl("profile/"+fUserid);
        }
        removeFace(fUserid);
        Picasso.with(context).invalidate(picasso);

        // Also deletes the key.0 and key.1 files under picasso-cache in the app cache directory,
        // with the key taken from CodeUtil.enCodeUrl of the URL.
        File dir = new File(context.getCacheDir().getPath(), "picasso-cache");
        if (dir.exists()) {
            String key = CodeUtil.enCodeUrl(picasso);
            File mFile0 = new File(dir, key + ".0");
            File mFile1 = new File(dir, key + ".1");
            if (mFile0.exists()) {
                mFile0.delete();
            }
            if (mFile1.exists()) {
                mFile1.delete();
            }
        }
    }

}
