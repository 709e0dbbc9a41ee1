/*
 * Loads music entries from the device's media store off the main thread and caches a few of them.
 * doInBackground reads the first page through getLocalAudioes. onPostExecute, which runs on the
 * main thread, hands the first five entries to CacheUtils and then has it write the cache to a
 * file. getLocalAudioes is public and static, so callers can page through the same query without
 * running the task.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the music on the device and keeps its first five pieces, as many as the recorder's music
 * picker lists, in the music cache, saved for the profile.
 */
public class GetAudiosTask extends AsyncTask<Void, Void, List<AudioEntry>> {

    public static final int PAGE_SIZE = 20;

    private Context mContext;

    public GetAudiosTask(Context context) {
        // Only the application context is kept, so a task that outlives its activity does not hold
        // that activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected List<AudioEntry> doInBackground(Void... voids) {
        // Always page 1 with PAGE_SIZE entries, of which onPostExecute keeps at most five.
        return getLocalAudioes(mContext, 1, PAGE_SIZE);
    }

    @Override
    protected void onPostExecute(List<AudioEntry> audioEntries) {
        super.onPostExecute(audioEntries);
        if (audioEntries != null && !audioEntries.isEmpty()) {
            // Math.min keeps subList in range when fewer than five entries came back, and an empty
            // or null result leaves the cache untouched. setAll runs before setMusicDataToFile so
            // that the file gets the new entries.
            CacheUtils.setAll(audioEntries.subList(0, Math.min(5, audioEntries.size())));
            CacheUtils.setMusicDataToFile(mContext);
        }
    }

    /**
     * One page of the music of the device, by title; pages count from 1, as the recorder's music
     * picker asks for them.
     */
    public static List<AudioEntry> getLocalAudioes(Context context, int page, int pageSize) {
        List<AudioEntry> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only rows flagged as music are read, ordered by title. The path, title and artist
            // columns come in that order, which the getString indexes below rely on.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
            // Page 1 starts at row 0; for example, page 3 with pageSize 20 starts at row 40. When
            // the cursor has fewer rows, the move fails and an empty list comes back.
            if (cursor == null || !cursor.moveToPosition((page - 1) * pageSize)) {
                return list;
            }
            // A do-while is used because moveToPosition already put the cursor on the page's first
            // row. The loop stops at pageSize entries or at the last row.
            do {
                AudioEntry entry = new AudioEntry();
                entry.fileUrl = cursor.getString(0);
                entry.fileName = cursor.getString(1);
                entry.artist = cursor.getString(2);
                list.add(entry);
            } while (list.size() < pageSize && cursor.moveToNext());
        } catch (RuntimeException e) {
            // A failing query is logged, and the rows read so far are returned instead of an
            // exception.
            CLog.e("GetAudiosTask", "getLocalAudioes " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
