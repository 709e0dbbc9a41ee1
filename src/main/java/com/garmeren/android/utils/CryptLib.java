/*
 * Encrypts and decrypts text with AES in CBC mode. The password is hashed into a hex key, the text
 * is UTF-8 encoded and run through one Cipher, and the result is Base64 encoded. The random-IV
 * pair wraps the simple pair: it adds a 16-character random prefix before encrypting and drops 16
 * characters after decrypting. Every call re-initialises the single Cipher held by the object, so
 * all calls share that state.
 */
package com.garmeren.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS5 padding. The key is the hex of the SHA-256 of the password, cut to 32
 * characters. The "random IV" forms put 16 random characters before the text, so the iv given
 * to decrypt does not matter: only the first block, dropped by the callers, depends on it.
 */
public class CryptLib {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Created once per object; crypt re-initialises it before every operation, so no mode or IV
     * carries over between calls.
     */
    private final Cipher cipher;

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * The UTF-8 bytes of the key string become the AES key, so the string's byte length sets the
     * key size: the 32 hex characters from SHA256(password, 32) give 32 bytes, which is AES-256.
     */
    private byte[] crypt(byte[] input, String key, int mode, String iv) throws UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] keyBytes = key.getBytes("UTF-8");
        // The IV is always 16 bytes: a longer iv string is cut to its first 16 UTF-8 bytes, and a
        // shorter one is padded with zero bytes.
        byte[] ivBytes = new byte[16];
        byte[] given = iv.getBytes("UTF-8");
        System.arraycopy(given, 0, ivBytes, 0, Math.min(given.length, ivBytes.length));
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        // PKCS5 padding is added on encrypt, and checked and removed on decrypt.
        return cipher.doFinal(input);
    }

    /**
     * The base64 of the text encrypted with the password.
     */
    public String encryptSimple(String plainText, String password, String iv) throws Exception {
        byte[] bytes = crypt(plainText.getBytes("UTF-8"), SHA256(password, 32), Cipher.ENCRYPT_MODE, iv);
        // Base64.DEFAULT breaks long output into lines; decoding with DEFAULT accepts those line
        // breaks.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * The text of the base64 cipher decrypted with the password, random prefix included.
     */
    public String decryptSimple(String cipherText, String password, String iv) throws Exception {
        byte[] bytes = crypt(Base64.decode(cipherText, Base64.DEFAULT), SHA256(password, 32), Cipher.DECRYPT_MODE, iv);
        return new String(bytes, "UTF-8");
    }

    public String encryptPlainTextWithRandomIV(String plainText, String password) throws Exception {
        // The prefix is 16 ASCII characters, and so 16 bytes, which fills exactly the first AES
        // block; the cipher IV is another fresh random string.
        return encryptSimple(generateRandomIV(16) + plainText, password, generateRandomIV(16));
    }

    public String decryptCipherTextWithRandomIV(String cipherText, String password) throws Exception {
        String text = decryptSimple(cipherText, password, generateRandomIV(16));
        // Throws StringIndexOutOfBoundsException when the decrypted text is shorter than 16
        // characters.
        return text.substring(16);
    }

    /**
     * The hex of the SHA-256 of the text, cut to length characters.
     */
    public static String SHA256(String text, int length) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits, so the full digest is 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        // A length over 64 returns the whole hex string instead of throwing.
        return length > sb.length() ? sb.toString() : sb.substring(0, length);
    }

    /**
     * length random letters and digits.
     */
    public static String generateRandomIV(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
