/*
 * Runs the post form inside a launched app screen, once for a picked video and once for a linked
 * file, taps done and then watches the form's progress. In the video case, the test waits for the
 * compression step to report completion and checks the file it wrote to the cache directory. In
 * the link case, the link points at a file that cannot be fetched, and the test checks that the
 * form stays open for reuse.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.utils.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A picked video or a linked file posted to a channel: the post is made, then the video is compressed for its upload. */
public class ChatFormActivityVideoTest extends LaunchedScreenTestBase {

    @Test
    public void aPickedVideoIsCompressedOnceItsPostIsMade() throws Exception {
        File video = new File(main.getFilesDir(), "clip.mp4");
        // The clip holds plain text bytes rather than encoded video, so the compressed output can
        // be compared byte for byte with its input.
        byte[] bytes = "a short clip of no high bit rate".getBytes();
        Files.write(video.toPath(), bytes);
        ChatFormActivity.doShortVideoForm(main, AppConfiguration.get().PROFILE_ID, video.getPath());
        ChatFormActivity form = Robolectric.buildActivity(ChatFormActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("My clip");
        shadowOf(form).clickMenuItem(R.id.action_done);

        TextView tip = (TextView) form.findViewById(R.id.progress_tip_view);
        // Compression runs after the post is made and reports through the tip view; idleUntil
        // keeps the looper running until the text reads "Compress completed".
        idleUntil("compressed video", () -> "Compress completed".equals(tip.getText().toString()));
        // a video of a bit rate below the target's is taken as it is
        assertArrayEquals(bytes, Files.readAllBytes(new File(FileUtil.getDirectory("cache"), "compress.mp4").toPath()));
    }

    @Test
    public void aLinkedFileThatCannotBeFetchedClosesTheProgress() throws Exception {
        ChatFormActivity.doLinkForm(main, AppConfiguration.get().PROFILE_ID);
        ChatFormActivity form = Robolectric.buildActivity(ChatFormActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("My notes");
        ((EditText) form.findViewById(R.id.link_edit_box)).setText("http://localhost:8089/notes-gone.txt");
        // Selects the file kind for the link before done is tapped.
        form.findViewById(R.id.radioButton_file).performClick();
        shadowOf(form).clickMenuItem(R.id.action_done);

        // The latest dialog right after done is the form's progress dialog; the reference is kept
        // so the wait can watch that same dialog close.
        Dialog progress = ShadowDialog.getLatestDialog();
        // the file is not found, so nothing is posted and the form can be used again
        idleUntil("progress closed", () -> !progress.isShowing());
        assertFalse(form.isFinishing());
    }
}
