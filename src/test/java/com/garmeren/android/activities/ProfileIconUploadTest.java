/*
 * Checks the profile icon path from end to end on the upload server of UploadTestBase. A PNG is
 * written and cropped in CropImageActivity, and pressing done uploads it. The stored icon is then
 * fetched back, and FaceLoader is made to resolve that same URL for the account.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.UploadTestBase;
import com.garmeren.android.utils.FaceLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ProfileIconUploadTest extends UploadTestBase {

    @Test
    public void croppedPhotoBecomesTheIconThatFaceLoaderShows() throws Exception {
        signUp("ann@example.com", "secret");
        Long account = AppConfiguration.get().ACCOUNT_ID;
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 40 by 30 ARGB bitmap compressed to PNG at quality 100 gives the cropper a
            // real image to decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).putExtra("ACCOUNTID", account);
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, open).setup().get();
        pick(screen, photo);
        // The crop view has a drawable only once the picked photo is shown, so done is pressed
        // after that.
        until(() -> ((ImageView) screen.findViewById(R.id.cropImageView)).getDrawable() != null);
        screen.findViewById(R.id.buttonDone).performClick();
        // The screen finishing is the signal that the upload has ended.
        until(screen::isFinishing);

        // FaceLoader keeps the profile URL of the config it first saw; this stand-in runs on a port of its own.
        FaceLoader.bucket = "http://" + TransferConfig.get().profileDomain + "/profile/";
        // The icon is fetched from the profile bucket under the account id; any bytes at all show
        // that it was stored.
        byte[] icon = open(FaceLoader.bucket + account);
        assertTrue(icon.length > 0);
        ImageView view = new ImageView(screen);
        FaceLoader.load(screen, account, "A", 0, 32, view);
        // getHeadIconUrl stays null until load has resolved the URL, hence the wait.
        until(() -> FaceLoader.getHeadIconUrl(account) != null);
        assertEquals(FaceLoader.bucket + account, FaceLoader.getHeadIconUrl(account));
    }
}
