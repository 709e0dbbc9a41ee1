/*
 * Serves files under a root folder for request paths that begin with /flash/ and reports misses
 * through an optional download callback. A path without a dot is taken as a bare serial: the
 * handler answers 200 with a text saying whether an .mp4 or .m3u8 for it exists, and calls the
 * callback either way. A path with a dot streams that file when it exists; otherwise it calls the
 * callback with the file name minus its extension and answers 404.
 */
package com.garmeren.android.httpserver;

import android.text.TextUtils;

import com.garmeren.android.utils.CLog;
import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.util.HttpRequestParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class FileRequestHandler implements RequestHandler  {
    /**
     * Joined with File.separator and the request path, so the root should not end with a
     * separator.
     */
    private String webfolder = null;
    private NeedDownloadCallback mCallback;
    public static final String PREX = "/flash";

    public FileRequestHandler(String rootDir, NeedDownloadCallback callback) {
        this.webfolder = rootDir;
        this.mCallback = callback;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        final String url = request.getRequestLine().getUri();
        if (!url.startsWith(PREX + "/")) {
            responseError(response);
            return;
        }

        // replaceAll removes every occurrence, not only the leading one: /flash/a/b.mp4 gives
        // a/b.mp4, and /flash/x/flash/y gives x/y.
        String filePath =url.replaceAll(PREX + "/","");

        if (TextUtils.isEmpty(filePath)) {
            responseError(response);
            return;
        }

        // reject paths that leave the web folder
        if (filePath.contains("..")) {
            responseError(response);
            return;
        }

        // Any dot, including one in a directory name, sends the request to the file branch below;
        // e.g. a/123 checks a/123.mp4 and a/123.m3u8 and passes 123.
        if (!filePath.contains(".")) {
            File mp4File = new File(webfolder + File.separator + filePath + ".mp4");
            File m3u8File = new File(webfolder + File.separator + filePath + ".m3u8");
            // lastIndexOf returns -1 when there is no slash, so the substring starts at 0 and the
            // whole path becomes the serial.
            String serialNo = filePath.substring(filePath.lastIndexOf("/") + 1);
            CLog.e("Trigger", mp4File.getAbsolutePath() + " or " + m3u8File.getAbsolutePath());
            response.setStatusCode(200);
            // Exist or not?
            if (mp4File.exists() || m3u8File.exists()) {
                response.setEntity(new StringEntity("Node is creating a new CCDN endpoint", "utf-8"));
            } else {
                response.setEntity(new StringEntity("This item is not exist in this node, downloading", "utf-8"));
            }
            // Fires even when a matching file already exists, and only while a callback was given.
            if (mCallback != null)
                mCallback.needDownLoad(serialNo);
            return;
        }

        File file = new File(webfolder + File.separator + filePath);
        // Text between the last slash and the last dot: a/123.mp4 gives 123.
        String serialNo = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
        CLog.e("Download", file.getAbsolutePath());
        if (file.exists()) {
            response.setStatusCode(200);
            response.setHeader("ContentLength", Long.toString(file.length()));
            // The content type comes from the file name's extension.
            response.setEntity(new FileEntity(file, HttpRequestParser.getMimeType(file.getName())));
        } else {
            // Not exist
            if (mCallback != null)
                mCallback.needDownLoad(serialNo);
            responseError(response);
        }
    }

    // response file not exist
    private void responseError(HttpResponse response) {
        // Used for every bad prefix, empty path, parent-directory path and missing file, so the
        // status alone doesn't tell them apart.
        try {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            response.setEntity(new StringEntity("File not exist"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the serial: the last path segment, without any extension.
     */
    public interface NeedDownloadCallback {
        void needDownLoad(String mid);
    }
}
