/*
 * Keeps one process-wide list of recently played audio entries and saves it to the "LocalMusic"
 * SharedPreferences file. To save it, the list is Java-serialized and the bytes are Base64-encoded
 * into a string. setMusicData, setAll and clearCache change the in-memory list. setMusicDataToFile
 * stores it under the current profile ID, and getMusicDataToFile decodes whatever string is stored
 * under the key it is given, so readers must pass that same key.
 */
package com.garmeren.android.view.audio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.view.audio.entry.AudioEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * 用来存放音频播放的数据，类型为链表
 */
public class CacheUtils {

    /**
     * Static shared state: every caller works on this one list, and getMusicData hands it out
     * directly rather than a copy.
     */
    private static LinkedList<AudioEntry> addAudioTracks = new LinkedList<>();

    /**
     * 存储到链表里面，最多保留5条
     */
    public static void setMusicData(AudioEntry list) {
        // Entries that are already present, as judged by AudioEntry equality, are ignored and keep
        // their old position. With five entries held, adding a sixth first drops the oldest at the
        // head, so the size stays at five.
        if (!addAudioTracks.contains(list)) {
            if (addAudioTracks.size() >= 5) {
                addAudioTracks.removeFirst();
            }
            addAudioTracks.add(list);
        }
    }

    /**
     * 读取链表里面的数据
     */
    public static LinkedList<AudioEntry> getMusicData() {
        return addAudioTracks;
    }

    /**
     * 存储到文件中
     */
    public static void setMusicDataToFile(Context context) {
        // An empty list is not written, so any value saved earlier stays in place.
        if (addAudioTracks.size() != 0) {
            try {
                // 存储到sharepreferences里面
                put(context, AppConfiguration.get().PROFILE_ID + "", addAudioTracks);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取sharedpreferences里面的数据
     */
    public static <E extends Serializable> List<E> getMusicDataToFile(Context context, String musicName) {
        List<E> list = null;
        try {
            // The cast is unchecked, so a wrong element type shows up only when elements are used.
            // Any read or decode exception is printed and null is returned.
            list = (List<E>) get(context, musicName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 放置持久化数据
     *
     * @throws IOException
     */
    private static void put(Context context, String key, Object object) throws IOException {
        if (object == null) {
            return;
        }
        // 将对象放置到内存流中
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        // 将对象转换成byte数组，并将其进行base64编码
        String objectStr = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
        byteArrayOutputStream.close();
        objectOutputStream.close();
        putParam(context, key, objectStr);
    }

    private static void putParam(Context context, String key, String value) {
        SharedPreferences.Editor et = context.getSharedPreferences("LocalMusic", Context.MODE_PRIVATE).edit();
        et.putString(key, value);
        // commit writes synchronously and blocks the calling thread until the write finishes.
        et.commit();
    }

    /**
     * 读取保存的数据
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static Object get(Context context, String key) throws IOException, ClassNotFoundException {
        // A missing key yields the default "1", not null, so decoding is still attempted. Only a
        // stored empty string returns null here.
        String wordBase64 = getStringParam(context, key, "1");
        if (TextUtils.isEmpty(wordBase64)) {
            return null;
        }
        // 将base64格式的字符串转换成byte数组
        byte[] objBytes = Base64.decode(wordBase64.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(objBytes);
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        Object word = objectInputStream.readObject();
        byteArrayInputStream.close();
        objectInputStream.close();
        return word;
    }

    private static String getStringParam(Context context, String key, String defValue) {
        SharedPreferences app = context.getSharedPreferences("LocalMusic", Context.MODE_PRIVATE);
        return app.getString(key, defValue);
    }

    public static void clearCache() {
        addAudioTracks.clear();
    }

    /**
     * 添加所有数据
     */
    public static void setAll(List<AudioEntry> list) {
        // Unlike setMusicData, this appends every entry with no duplicate check and no five-entry
        // limit.
        addAudioTracks.addAll(list);
    }

    /**
     * 获取索引
     */
    public static int getMusicCurrentPosition(AudioEntry entry) {
        // Matches entries by fileUrl and stops at the first match. If nothing matches, 0 is
        // returned, the same result as a match at the head.
        int musicCurrentPosition = 0;
        for (int i = 0; i < addAudioTracks.size(); i++) {
            if (addAudioTracks.get(i).fileUrl.equals(entry.fileUrl)) {
                musicCurrentPosition = i;
                break;
            }
        }
        return musicCurrentPosition;
    }
}
