/*
 * Builds an uppercase initials string from text: ASCII letters are kept, other ASCII is dropped,
 * and each non-ASCII character is GBK-encoded and matched against the table of starting
 * area-position codes to pick its initial letter. getSpells drives getFirstLetter, which hands the
 * encoded bytes to convert. When nothing usable remains, or the result does not start with A to Z,
 * the answer is "#".
 */
package com.garmeren.android.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public class SpellUtil {

    /**
     * Subtracted from every encoded byte in convert before the bytes are combined into a code
     * compared with secPosValueList.
     */
    static final int GB_SP_DIFF = 160;
    // 存放国标一级汉字不同读音的起始区位码
    static final int[] secPosValueList = {1601, 1637, 1833, 2078, 2274,
            2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858,
            4027, 4086, 4390, 4558, 4684, 4925, 5249, 5600};
    // 存放国标一级汉字不同读音的起始区位码对应读音
    static final char[] firstLetter = {'a', 'b', 'c', 'd', 'e',
            'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
            't', 'w', 'x', 'y', 'z'};


    /**
     * Null gives false; otherwise returns true at the first char whose code lies in 19968..40895
     * inclusive.
     */
    public static boolean hasChinese(String str) {
        if (str == null) {
            return false;
        }
        char[] chr = str.toCharArray();
        for (int i = 0; i < chr.length; i++) {
            if ((int) chr[i] >= 19968 && (int) chr[i] <= 40895) {
                return true;
            }
        }
        return false;
    }


    public static String getSpells(String characters) {
        if (characters != null) {
            characters = characters.trim();
            if (TextUtils.isEmpty(characters)) {
                return "#";
            }
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < characters.length(); i++) {

                char ch = characters.charAt(i);
                if ((ch >> 7) == 0) {
                    // 判断是否为汉字，如果右移7位为0就不是汉字，否则是汉字
                    if ((ch >= 65 && ch <= 90) || (ch >= 97 && ch <= 122)) {
                        buffer.append(String.valueOf(ch));
                    }
                } else {
                    // Non-ASCII chars skip the letter filter, so the ' ' or '-' that
                    // getFirstLetter returns for unmatched chars is appended as is.
                    char spell = getFirstLetter(ch);
                    buffer.append(String.valueOf(spell));
                }

            }
            String spells = buffer.toString().toUpperCase();
            if (!TextUtils.isEmpty(spells)) {
                char firstLetter = spells.charAt(0);
                // For example " !!adsf" drops both '!' and yields "ADSF", while a result starting
                // with ' ' or '-' is replaced wholesale by "#".
                if (firstLetter < 'A' || firstLetter > 'Z') {
                    spells = "#";
                }
            } else {
                spells = "#";
            }
            return spells;
        }
        return "#";
    }

    public static Character getFirstLetter(final char ch) {
        byte[] uniCode = null;
        try {
            // GBK gives one byte for ASCII and two for a double-byte character; the catch only
            // runs if the runtime lacks the GBK charset.
            uniCode = String.valueOf(ch).getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return ' ';
        }
        if (uniCode[0] < 128 && uniCode[0] > 0) { // 非汉字
            return ' ';
        } else {
            return convert(uniCode);
        }
    }

    /**
     * 获取一个汉字的首字母
     */
    public static char convert(byte[] bytes) {
        char result = '-';
        int secPosValue = 0;
        int i;
        for (i = 0; i < bytes.length; i++) {
            // Edits the array in place; getFirstLetter passes a freshly encoded array, so nothing
            // else sees the change.
            bytes[i] -= GB_SP_DIFF;
        }
        if (bytes.length >= 2) {
            // For example, adjusted bytes 16 and 1 give 16 * 100 + 1 = 1601, which falls in the
            // first range and yields 'a'.
            secPosValue = bytes[0] * 100 + bytes[1];
        } else {
            secPosValue = bytes[0] * 100;
        }

        // Letter i owns the half-open range [secPosValueList[i], secPosValueList[i + 1]); the list
        // has 24 entries for 23 letters, so i + 1 stays in bounds, and codes below the first start
        // or at or above the last keep '-'.
        for (i = 0; i < 23; i++) {
            if (secPosValue >= secPosValueList[i]
                    && secPosValue < secPosValueList[i + 1]) {
                result = firstLetter[i];
                break;
            }
        }
        return result;
    }

    /**
     * '#' has a lower char code than any letter, so each printed compareTo result is negative,
     * meaning "#" sorts ahead of lettered names.
     */
    public static void main(String[] args) {
        System.out.println(getSpells("haha"));
        System.out.println(getSpells("韩晶"));
        System.out.println(getSpells(" !!adsf"));
        System.out.println(getSpells("战龍在田"));
        System.out.println(getSpells("劍鋒"));
        System.out.println("#".compareTo("A") + "  " + "#".compareTo("a")
                + "  " + "#".compareTo("z") + "  " + "#".compareTo("Z"));
    }
}
