/*
 * Reads, writes, copies, downloads and deletes files, mostly in directories under one root folder
 * on the external storage, and reads HLS playlists line by line. Errors are logged through CLog
 * and turned into false, null, 0 or an empty result instead of being thrown. Streams are closed in
 * finally blocks through the quiet close helper. The playlist helpers all read through readLines,
 * so an unreadable file looks the same as an empty one. downloadBinary is the one network path;
 * donwloadImg runs it on a new thread and reports back on the UI thread.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.transfer.TransferMgr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of the app, all kept in named directories under one root on the external storage, and
 * the HLS playlists written there.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class FileUtil {

    /**
     * Folder name under the external storage root; every path this class builds depends on it, so
     * files stored under an older name would no longer be found.
     */
    public static final String ROOT_DIR = "garmeren";

    /**
     * HLS tag that marks a playlist as complete.
     */
    private static final String END_LIST = "#EXT-X-ENDLIST";

    public static File getRoot() {
        return new File(Environment.getExternalStorageDirectory(), ROOT_DIR);
    }

    /**
     * The named directory under the root; callers create it when needed.
     */
    public static File getDirectory(String name) {
        // Unlike getFile, this does not create the directory.
        return new File(getRoot(), name);
    }

    /**
     * A file in the named directory, the directory being created.
     */
    public static File getFile(String dir, String name) {
        File directory = getDirectory(dir);
        if (!directory.exists()) {
            // The result of mkdirs is ignored, so a failure only shows up when the file is later
            // opened.
            directory.mkdirs();
        }
        return new File(directory, name);
    }

    /**
     * The camera folder of the system gallery.
     */
    public static File getSystemPhotoDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getEXT(String path) {
        if (path == null) {
            return "";
        }
        String name = path;
        int index = name.indexOf('?');
        if (index >= 0) {
            name = name.substring(0, index);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    public static boolean createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // Any existing path counts as success, a directory included.
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // createNewFile returns false if the file appeared between the exists check and this
            // call.
            return file.createNewFile();
        } catch (IOException e) {
            CLog.e("FileUtil", "createFile " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the directory with all its content.
     */
    public static void deleteDirectory(File dir) {
        deleteDirectory(dir, true);
    }

    /**
     * Deletes the content of the directory, and the directory itself when deleteSelf is set.
     */
    public static void deleteDirectory(File dir, boolean deleteSelf) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles gives null for a plain file or on an I/O error; then only the path itself is
        // deleted, and only when deleteSelf is set.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are always removed whole; deleteSelf applies only to the top
                    // directory. Failed deletes are ignored.
                    deleteDirectory(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /**
     * Deletes all files below the directory; directories named keep stay, emptied.
     */
    public static void deleteDirectory(File dir, String keep) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // keep is passed down, so a directory with that name survives at any depth,
                    // though the files in it are deleted; files named keep are deleted too.
                    deleteDirectory(file, keep);
                } else {
                    file.delete();
                }
            }
        }
        if (!dir.getName().equals(keep)) {
            dir.delete();
        }
    }

    /**
     * Total bytes of the files below the directory.
     */
    public static long statisticStorageSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        // A plain file returns its own length, so a single file can be passed as well as a
        // directory.
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += statisticStorageSize(file);
            }
        }
        return size;
    }

    public static boolean saveBitmap(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Any name not ending in ".png" is written as JPEG; quality 90 matters only for JPEG,
            // because PNG is lossless.
            Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            CLog.e("FileUtil", "saveBitmap " + e.getMessage());
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean copy(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            CLog.e("FileUtil", "copy " + e.getMessage());
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // The bytes are collected first and decoded once, so a multibyte UTF-8 character split
            // across two reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // Closes the caller's stream even on success, so callers must not reuse it.
            close(is);
        }
    }

    /**
     * The whole text of the file, or null when it cannot be read.
     */
    public static String readAllText(File file) {
        try {
            // A missing file throws FileNotFoundException inside the try, so this returns null.
            return convertStreamToString(new FileInputStream(file));
        } catch (IOException e) {
            CLog.e("FileUtil", "readAllText " + e.getMessage());
            return null;
        }
    }

    public static boolean writeStringToFile(String text, File file, boolean append) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // With append false the file is truncated before writing.
            out = new FileOutputStream(file, append);
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            CLog.e("FileUtil", "writeStringToFile " + e.getMessage());
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Fetches the url into the file at path; false on any failure.
     */
    public static boolean downloadBinary(String url, String path) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File file = new File(path);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts in milliseconds: 15 s to connect and 30 s of silence while reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status outside 200–299 returns before the file is opened, so the target is left
            // untouched: 404 / 100 is 4.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            CLog.e("FileUtil", "download " + url + " " + e.getMessage());
            // A failure during the transfer deletes the partial file.
            file.delete();
            return false;
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                // The connection is released after both streams are closed.
                connection.disconnect();
            }
        }
    }

    public static boolean download(String url, String path) {
        return downloadBinary(url, path);
    }

    /**
     * Saves the image of the url into the downloads directory, off the main thread.
     */
    public static void donwloadImg(final Activity activity, final String url) {
        if (url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = getDirectory("downloads");
                dir.mkdirs();
                String ext = getEXT(url);
                // The name is the current time in milliseconds plus the URL's extension, or "jpg"
                // when it has none.
                final File file = new File(dir, System.currentTimeMillis() + "." + (ext.length() == 0 ? "jpg" : ext));
                // The URL is passed through TransferMgr.signUrl before fetching; only success
                // shows a toast, and a failure is only logged.
                if (downloadBinary(TransferMgr.signUrl(url), file.getAbsolutePath())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens a downloaded file with the app the system chooses for its type.
     */
    public static void openFile(Context context, String dir, String name) {
        File file = getFile(dir, name);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getEXT(name).toLowerCase());
        // getUriForFile needs a FileProvider with this authority whose paths cover the file;
        // otherwise it throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        // The read grant lets the chosen app open the content URI, and NEW_TASK allows starting
        // from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CLog.e("FileUtil", "openFile " + e.getMessage());
        }
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // Decodes as UTF-8 whatever the device default charset is.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // A read error keeps the lines read so far.
            CLog.e("FileUtil", "readLines " + e.getMessage());
        } finally {
            close(reader);
        }
        return lines;
    }

    /**
     * The line index of the end-of-list mark of the playlist, or -1 without one.
     */
    public static int validateEndList(File file) {
        List<String> lines = readLines(file);
        for (int i = 0; i < lines.size(); i++) {
            // trim allows leading spaces; the first matching line wins, and its index is 0-based.
            if (lines.get(i).trim().startsWith(END_LIST)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the end-of-list mark, so that more segments can follow.
     */
    public static void deleteEndListFromVod(File file) {
        List<String> lines = readLines(file);
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (!line.trim().startsWith(END_LIST)) {
                // Every kept line is written back with a '\n' ending, so CRLF lines become LF and
                // a last line without a newline gets one.
                sb.append(line).append('\n');
            }
        }
        writeStringToFile(sb.toString(), file, false);
    }

    /**
     * The summed #EXTINF durations of the playlist, in seconds.
     */
    public static Float statisticDurationTimeInM3u8(File file) {
        float total = 0;
        for (String line : readLines(file)) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                // Worked: "#EXTINF:10.010,title" gives "10.010", which adds 10.01; "#EXTINF:4.5"
                // with no comma adds 4.5.
                String value = line.substring("#EXTINF:".length());
                int index = value.indexOf(',');
                if (index >= 0) {
                    value = value.substring(0, index);
                }
                try {
                    total += Float.parseFloat(value.trim());
                } catch (NumberFormatException e) {
                    // A bad value is logged and skipped, and the sum goes on.
                    CLog.e("FileUtil", "EXTINF " + line);
                }
            }
        }
        // An empty or unreadable playlist gives 0.
        return total;
    }

    /**
     * The segment names of the playlist, in order.
     */
    public static List<String> fetchSegmentInM3u8(File file) {
        List<String> segments = new ArrayList<>();
        for (String line : readLines(file)) {
            line = line.trim();
            // Any nonblank line that does not start with '#' is taken as a segment, kept exactly
            // as written, relative or absolute.
            if (line.length() > 0 && !line.startsWith("#")) {
                segments.add(line);
            }
        }
        return segments;
    }

    /**
     * Errors on close are swallowed so that cleanup in a finally block never hides the method's
     * result.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
