/*
 * Checks TransferMgr.download against an object the same manager uploaded. A round trip must write
 * the same bytes to a new file, and a key that was never uploaded must report false. Both
 * listeners answer asynchronously, so results land in AtomicReferences where null means "not
 * called yet". UploadTestBase.until pumps the main looper until the reference is set.
 */
package com.garmeren.android.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class TransferMgrDownloadTest extends UploadTestBase {

    /**
     * Returns a reference that stays null until onComplete fires with the status. Progress
     * callbacks are ignored.
     */
    private static AtomicReference<Boolean> download(TransferMgr mgr, String key, File to) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        mgr.download(key, to.getAbsolutePath(), new TransferDownloadListener() {
            @Override
            public void onComplete(boolean status) {
                done.set(status);
            }

            @Override
            public void onProgress(int currentByte, int totalSize) {
            }
        });
        return done;
    }

    @Test
    public void downloadWritesTheUploadedObjectToTheFile() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1700000000000.img");
        Files.write(photo.toPath(), "photo bytes".getBytes("UTF-8"));
        TransferMgr mgr = new TransferMgr(RuntimeEnvironment.getApplication());
        AtomicReference<String> uploaded = new AtomicReference<>();
        // The object key has no relation to the local file name. The download below asks for this
        // exact key.
        mgr.upload("file/7/1-1700000000000.jpg", photo.getAbsolutePath(), new TransferUploadListener() {
            @Override
            public void onSuccess(Long entryId, String filePath, String key) {
                uploaded.set(key);
            }

            @Override
            public void onFailure(Long entryId) {
            }
        });
        // The download must not start before the upload reports success, or the object might not
        // exist yet and the round trip would fail.
        until(() -> uploaded.get() != null);

        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.jpg");
        AtomicReference<Boolean> done = download(mgr, "file/7/1-1700000000000.jpg", copy);
        until(() -> done.get() != null);
        assertTrue(done.get());
        // The copy has to hold exactly the eleven UTF-8 bytes written to the source file.
        assertArrayEquals("photo bytes".getBytes("UTF-8"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void downloadOfAMissingObjectReportsFailure() throws Exception {
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.jpg");
        // A fresh manager with nothing uploaded under this key. The test expects
        // onComplete(false); if no callback came at all, until would fail after 20 s.
        AtomicReference<Boolean> done = download(new TransferMgr(RuntimeEnvironment.getApplication()), "file/7/none.jpg", copy);
        until(() -> done.get() != null);
        assertFalse(done.get());
    }
}
