/*
 * Groups the app's hashing, url signing and on-device encryption. The digest helpers delegate to
 * Util.md5. encrypt and decrypt share one random key, which is kept in the code_storage
 * PersistStorage and made on first use. Both return null after logging any failure, so callers
 * must handle null.
 */
package com.garmeren.android.utils;

import android.text.TextUtils;

import com.garmeren.android.dao.PersistStorage;

import java.util.Arrays;

/**
 * Request signing, digests, and the encryption of keys kept on this device.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class CodeUtil {

    private static final String STORAGE = "code_storage";
    private static final String STORAGE_KEY = "device_key";

    public static String getEncodedMD5(String text) {
        return Util.md5(text);
    }

    /**
     * The name of a url in the disk cache: the md5 of the url in hex.
     */
    public static String enCodeUrl(String url) {
        return Util.md5(url);
    }

    /**
     * The url with its query and a "sig" parameter: the md5 of the query's parameters sorted by
     * name, so the server can check that none was changed.
     */
    public static String getSigatureUrl(String baseUrl, String params) {
        // Pairs are sorted as whole name=value strings, so b=2&a=1 is hashed as a=1&b=2, while the
        // url keeps the caller's original order.
        String[] pairs = TextUtils.isEmpty(params) ? new String[0] : params.split("&");
        Arrays.sort(pairs);
        String sig = getEncodedMD5(TextUtils.join("&", pairs));
        // Joins with & when baseUrl already has a query and with ? otherwise. Empty params leave
        // only the sig parameter.
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + (TextUtils.isEmpty(params) ? "" : params + "&") + "sig=" + sig;
    }

    /**
     * Encoded secrets are not decoded here: the configured value is returned as it is.
     */
    public static String decodeSecret(String key, String secret) {
        return secret;
    }

    /**
     * Encoded secrets are not decoded here: the configured value is returned as it is.
     */
    public static String decodeS3Secret(String secret) {
        return secret;
    }

    /**
     * Encrypts with the random key of this install, made on first use.
     */
    public static String encrypt(String text) {
        try {
            // decrypt needs this same key, so clearing code_storage makes text encrypted earlier
            // unreadable.
            return new CryptLib().encryptPlainTextWithRandomIV(text, getDeviceKey());
        } catch (Exception e) {
            CLog.e("CodeUtil", "encrypt " + e.getMessage());
            return null;
        }
    }

    public static String decrypt(String text) {
        try {
            return new CryptLib().decryptCipherTextWithRandomIV(text, getDeviceKey());
        } catch (Exception e) {
            CLog.e("CodeUtil", "decrypt " + e.getMessage());
            return null;
        }
    }

    /**
     * synchronized so that two concurrent first uses cannot each create and store a different key.
     */
    private static synchronized String getDeviceKey() {
        PersistStorage storage = PersistStorage.getStorage(STORAGE);
        String key = storage.getString(STORAGE_KEY, "");
        if (TextUtils.isEmpty(key)) {
            key = CryptLib.generateRandomIV(32);
            // Stored before it is returned, so every later call reads the same key.
            storage.putString(STORAGE_KEY, key).commit();
        }
        return key;
    }
}
