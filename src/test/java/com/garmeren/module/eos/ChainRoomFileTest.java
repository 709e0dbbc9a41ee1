package com.garmeren.module.eos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.PickFileActivity;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A file put in a chain group room with its chat bar's File tile, and its row tapped: first fetched by the system's
 * download manager, then handed to a viewer app through ShareFileProvider. (The one-to-one room shows the tile but
 * posts no file: its screen handles only photos and videos.)
 */
public class ChainRoomFileTest extends ChainScreenTestBase {

    @Before
    public void applyTransferConfig() throws Exception {
        TransferConfig.get().parseInitData(CommonProxy.getInstance().callSync("http://localhost:" + server.getPort() + "/hotfix/garmeren.json"));
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The file bubble of the room's row that shows it. */
    private static View fileBubble(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.file_layout) != null)
                return list.getChildAt(i).findViewById(R.id.file_layout);
        throw new AssertionError("no file row");
    }

    /** Runs the file picker that the room started, answers the system's picker with the file, and hands the result back. */
    private static void pick(Activity room, File file) {
        ShadowActivity.IntentForResult started;
        do
            started = shadowOf(room).getNextStartedActivityForResult();
        while (!started.intent.getComponent().getClassName().equals(PickFileActivity.class.getName()));
        Activity picker = Robolectric.buildActivity(PickFileActivity.class, started.intent).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(room).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** A chain group room of the user's, opened with its chat bar's tiles. */
    private ChainChatRoomActivity openBookClub() throws InterruptedException {
        AtomicReference<String> gk = new AtomicReference<>(); // the group, made as the members screen makes it
        ChainUtil.createGroup(CONTRACT, "Book club", String.valueOf(user.ID), PVK, true, "", 1, 1, false, 0, 0, "", "", new IDCallback() {
            @Override
            public void callback(boolean success, String id, String info) {
                gk.set(id);
            }
        });
        waitFor("the group", () -> gk.get() != null);
        ChainChatRoomActivity.goGroupChatRoom(host(), 2, CONTRACT, "Book club", gk.get(), false);
        ChainChatRoomActivity room = openStarted(ChainChatRoomActivity.class);
        waitFor("the room's tiles", () -> ((ViewPager) room.findViewById(R.id.more_action_layout)).getAdapter() != null);
        return room;
    }

    @Test
    public void fileRowOpensInAViewerThroughTheFileProviderOnceDownloaded() throws Exception {
        ChainChatRoomActivity room = openBookClub();

        File minutes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "minutes.pdf");
        Files.write(minutes.toPath(), "minutes of the club".getBytes("UTF-8"));
        child(room, R.id.action_bottom_bar, R.id.more_btn).performClick();
        texts(room); // laid out: the tiles show
        ((View) withText(room.findViewById(R.id.more_action_layout), "File").getParent()).performClick(); // its tile
        pick(room, minutes);
        RecyclerView list = room.findViewById(R.id.list_view);
        waitFor("the file's row", () -> texts(room).contains("minutes.pdf"));

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the screens started so far

        // not on the phone yet: the tap has the system download it to the account's folder
        fileBubble(list).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) room.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(0)); // ids count from 0 in each test
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            Files.write(new File(download.getDestination().getPath()).toPath(), in.readAllBytes());
        }

        // downloaded: the tap hands it to a viewer through ShareFileProvider, readable by the viewer
        fileBubble(list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.garmeren.android.fileProvider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals("minutes of the club".getBytes("UTF-8"), in.readAllBytes());
        }
    }

    @Test
    public void videoThatCannotBeUploadedIsReportedAsAnError() throws Exception {
        ChainChatRoomActivity room = openBookClub();

        // no network to the file store: nothing listens where it is
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        TransferConfig.get().s3Endpoint = "localhost:" + closed;
        try {
            File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
            Files.write(clip.toPath(), "a short clip".getBytes("UTF-8"));
            child(room, R.id.action_bottom_bar, R.id.more_btn).performClick();
            texts(room);
            ((View) withText(room.findViewById(R.id.more_action_layout), "File").getParent()).performClick();
            pick(room, clip);

            waitFor("the error", () -> room.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            applyTransferConfig();
        }
    }
}
