/*
 * Downloads a URL's body with a plain GET and returns it as a UTF-8 string; getHtml opens the
 * connection and readInputStream drains and closes the stream.
 */
package com.garmeren.android.plugin.facebook.broadcaster;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HtmlParseUtils {


    public static String getHtml(String urlPath) throws Exception {
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Both timeouts are 10 seconds, so a slow server makes the connect or the reads throw
        // instead of blocking.
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(10 * 1000);
        InputStream inputStream = conn.getInputStream();
        //通过输入流获取html二进制数据
        byte[] data = readInputStream(inputStream);
        //把二进制数据转成html
        return new String(data, "utf-8");
    }

    /**
     * 读取输入流的全部数据并关闭输入流
     */
    public static byte[] readInputStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies 1024-byte chunks until read returns -1 at end of stream, so the whole body is
        // held in memory.
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

}
