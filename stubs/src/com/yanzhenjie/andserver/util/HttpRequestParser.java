// Stand-in for AndServer's HttpRequestParser: request helpers, here the MIME type of a file name.
package com.yanzhenjie.andserver.util;

import android.webkit.MimeTypeMap;

public final class HttpRequestParser {
    private HttpRequestParser() {
    }

    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase();
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null && "m3u8".equals(extension)) {
                type = "application/vnd.apple.mpegurl";
            }
        }
        return type != null ? type : "application/octet-stream";
    }
}
