/*
 * Drives background music in the live recorder from end to end. DeviceMusic serves six songs as
 * the media store's rows, and each song's path is registered with Robolectric's media player. A
 * broadcast is then started so that the recording bar's music button opens a picker dialog.
 * Helpers open the picker, read its visible radio buttons and add a song from the device's full
 * list. The test checks that the first five songs were cached, that picking a track plays it, that
 * picking it again pauses it, and that adding the sixth drops the oldest. The state shows in each
 * track's label.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.audio.util.CacheUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Background music in the live recorder: its music button, the picker of the device's music, and LocalMusicPlayService playing it. */
public class LocalMusicTest extends ScreenTestBase {
    /** Six pieces, by title: one more than the picker's five places. */
    private static final String[] SONGS = {"Autumn", "Blue", "Coast", "Dawn", "Evening Rain", "Morning Tide"};

    /** The device's music, as the media store lists it: its path, title and artist. */
    public static class DeviceMusic extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection as its columns, and the uri, selection, args
            // and order are ignored, so each row's path, title and artist line up only when the
            // projection asks for those three in that order.
            MatrixCursor music = new MatrixCursor(projection);
            for (String song : SONGS)
                music.addRow(new Object[]{path(song), song, "Ann"});
            return music;
        }
    }

    private static String path(String title) {
        // This same path is used for the provider's rows and for the media-player registration, so
        // every song the picker can choose has media info.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), title + ".mp3").getPath();
    }

    /** The music button's picker, once the room's chat has come back; its visible tracks. */
    private static AlertDialog openPicker(View bar) throws InterruptedException {
        Object before = ShadowDialog.getLatestDialog();
        bar.findViewById(R.id.switch_mute_btn).performClick();
        // Comparing against the dialog that was latest before the click keeps an earlier dialog
        // that is already showing from being taken for the picker.
        waitFor("the music picker", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static RadioButton track(AlertDialog picker, int id) {
        return picker.findViewById(id);
    }

    private static List<String> tracks(AlertDialog picker) {
        List<String> shown = new ArrayList<>();
        RadioGroup group = picker.findViewById(R.id.rg_music_choose);
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i).getVisibility() == View.VISIBLE)
                shown.add(((RadioButton) group.getChildAt(i)).getText().toString());
        return shown;
    }

    /** Adds a track of the device's music from the picker's "Add new" list. */
    private static void addFromDevice(View bar, int row) throws InterruptedException {
        openPicker(bar).findViewById(R.id.tv_add_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView songs = list.findViewById(R.id.list_view);
        waitFor("the device's music", () -> songs.getAdapter() != null && songs.getAdapter().getItemCount() == SONGS.length);
        // The list is measured and laid out by hand at 1080 by 1920 so that it has child views to
        // click; with no layout pass, getChildAt(row) would give null.
        songs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        songs.layout(0, 0, 1080, 1920);
        // row is a child index, and it equals the song index only while all six rows fit in the
        // laid-out height.
        songs.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedDeviceMusicPlaysAndPausesFromTheRecordersMusicButton() throws Exception {
        Robolectric.setupContentProvider(DeviceMusic.class, MediaStore.AUTHORITY);
        for (String song : SONGS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path(song))), new ShadowMediaPlayer.MediaInfo(180000, 0));
        signUp("dj@example.com", "secret12");
        Event event = addEvent("Live");
        AppConfiguration.get().videoSize = new int[]{640, 360};
        HLSRecorderActivity recorder = opened(caller -> HLSRecorderActivity.goActivity(caller, event.ID, null, 0));
        waitFor("the loaded channel", () -> ((TextView) recorder.findViewById(R.id.start_broadcast_text_view)).getText().length() > 0);
        recorder.findViewById(R.id.start_broadcast_btn).performClick();
        View bar = recorder.getSupportFragmentManager().findFragmentByTag("recording").getView();
        waitFor("the recorder's bar, bound to the broadcast", () -> bar.findViewById(R.id.share_view).getVisibility() == View.GONE
                && bar.findViewById(R.id.switch_mute_btn).getVisibility() == View.VISIBLE);

        // the start screen put the device's first five pieces in the picker (read in the background), none playing yet
        waitFor("the device's music kept", () -> {
            // The cached list is keyed by the profile ID as text, and a null result means nothing
            // is cached yet, so the wait keeps polling.
            List<?> kept = CacheUtils.getMusicDataToFile(recorder, AppConfiguration.get().PROFILE_ID + "");
            return kept != null && kept.size() == 5;
        });
        AlertDialog picker = openPicker(bar);
        assertEquals(Arrays.asList("Autumn", "Blue", "Coast", "Dawn", "Evening Rain"), tracks(picker));
        track(picker, R.id.rb_music_choose_btn_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is opened again so that the labels it shows after the pick can be read.
        picker = openPicker(bar);
        assertEquals("Blue < playing...>", track(picker, R.id.rb_music_choose_btn_2).getText().toString());

        // the playing piece picked again pauses it
        track(picker, R.id.rb_music_choose_btn_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blue < pause...>", track(openPicker(bar), R.id.rb_music_choose_btn_2).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // the sixth, added from all the device's music, plays and takes the oldest one's place
        addFromDevice(bar, 5);
        picker = openPicker(bar);
        // Example: the kept five were Autumn to Evening Rain; adding Morning Tide drops Autumn
        // from the front and appends the new song, marked as playing.
        assertEquals(Arrays.asList("Blue", "Coast", "Dawn", "Evening Rain", "Morning Tide < playing...>"), tracks(picker));
    }
}
