/*
 * Collects static text helpers: regex extraction of digits and tagged "#key=value" fields,
 * phone-number prefix stripping, replacement of stray quotes inside JSON string values, list
 * joining and zero-padding, plus index-aligned zodiac, grade and month resource tables. trimTelNum
 * relies on the exception-catching substring overloads and inArray, so prefix checks on short
 * numbers compare against "" instead of throwing.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.garmeren.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("HardCodedStringLiteral")
public class StringUtil {

    /**
     * birth is epoch milliseconds; the zero-based Calendar.MONTH indexes constellates directly, so
     * any January date gives aquarius and any December date gives capricorn, with no day-of-month
     * check.
     */
    public static String getConstellation(Long birth, Activity activity) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(birth));
        int month = calendar.get(Calendar.MONTH) ;
        if (month < constellates.length) {
            return activity.getString(constellates[month]);
        }
        return null;
    }

    /**
     * Ordered by month from January, unlike constellatesArrl, which starts at aries.
     */
    private static int[] constellates = new int[]{R.string.aquarius, R.string.pisces, R.string.aries
            , R.string.taurus, R.string.gemini, R.string.cancer, R.string.leo
            , R.string.virgo, R.string.libra, R.string.scorpio, R.string.sagitarius, R.string.capricorn};


    public static String getPower(String text) {
        // Keeps only digits, so "Lv 12 pts" becomes "12".
        Matcher matcher = Pattern.compile("[^0-9]").matcher(text);
        return matcher.replaceAll("").trim();
    }

    public static boolean isNumeric(String str){
        // Because of the star, the empty string matches and gives true; signs and decimal points
        // give false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    public static String subString(String text, String beginString, String endString) {
        // Takes the text between the first beginString and the first endString, excluding both;
        // for "a[x]b" with "[" and "]" it returns "x". Both markers must be present, begin before
        // end.
        if (!TextUtils.isEmpty(text))
            return text.substring(text.indexOf(beginString), text.indexOf(endString)).substring(beginString.length());
        else
            return "";
    }

    /**
     * Returns capture group 1 of the first match, so Regex needs at least one group; null when
     * nothing matches.
     */
    public static String getTransferInforString(String Regex, String str) {
        Pattern p = Pattern.compile(Regex);
        Matcher m = p.matcher(str);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    public static String getString(String key, String text) {
        if (!TextUtils.isEmpty(text)) {
            String regex;
            // The icmd value ends at a space or the end of text; other keys end at the next '#' or
            // the end.
            if ("icmd".equals(key.toLowerCase())) {
                regex = "(#" + key + "=)(.*?)([ ^])";
            } else {
                regex = "(#" + key + "=)(.*?)([#^])";
            }

            Pattern p;
            Matcher m;
            p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            // The appended '^' is an end marker, so the last field still has a terminator to
            // match; for "#name=Tom#age=3" and key "age" the match is "#age=3^" and "3" is
            // returned.
            m = p.matcher(text + "^");
            if (m.find()) {
                String item = m.group();
                // Cuts from after the first '=' to before the terminator, then trims.
                return item.substring(item.indexOf("=") + 1, item.length() - 1).trim();
            }
        }
        return null;
    }

    public static String format2LenStr(int num) {
        // Pads single digits with a zero, so 7 gives "07" and 12 stays "12".
        return num < 10 ? "0" + num : String.valueOf(num);
    }


    // 需要去除的4位号码前缀
    private static final String[] IPPFXS4 = {"1790", "1791", "1793",
            "1795", "1796", "1797", "1799"};

    // 需要去除的5位号码前缀
    private static final String[] IPPFXS5 = {"12583", "12593", "12589",
            "12520", "10193", "11808"};

    // 需要去除的6位号码前缀
    private static final String[] IPPFXS6 = {"118321"};

    /**
     * 去除号码中的拨号前缀和中国国际区号，移动固定电话均可
     *
     * @param srcTel 需要被处理的手机号码，移动固定均可
     * @return 去除掉国际区号后的手机号码
     */

    public static String trimTelNum(String srcTel) {
        // Null or empty input prints a note and returns null rather than an empty string.
        if (srcTel == null || "".equals(srcTel)) {
            System.out.println("trimTelNum is null");
            return null;
        } else {
            String result = srcTel;

            // 去除号码前的拨号前缀
            String sixBits = substring(srcTel, 0, 6);
            String fiveBits = substring(srcTel, 0, 5);
            String fourBits = substring(srcTel, 0, 4);
            // Strips a dialing prefix only when its list matches and the following text starts
            // with 0, 1, 400 or +86; for "1259313800138000" the prefix "12593" matches, position 5
            // holds '1', and the result is "13800138000". This branch drops five characters even
            // when the four-digit list matched.
            if (srcTel.length() > 7
                    && (substring(srcTel, 5, 1).equals("0")
                    || substring(srcTel, 5, 1).equals("1")
                    || substring(srcTel, 5, 3).equals("400") || substring(
                    srcTel, 5, 3).equals("+86"))
                    && (inArray(fiveBits, IPPFXS5) || inArray(fourBits,
                    IPPFXS4))) {
                result = substring(srcTel, 5);
            } else if (srcTel.length() > 8
                    && (substring(srcTel, 6, 1).equals("0")
                    || substring(srcTel, 6, 1).equals("1")
                    || substring(srcTel, 6, 3).equals("400") || substring(
                    srcTel, 6, 3).equals("+86"))
                    && inArray(sixBits, IPPFXS6)) {
                result = substring(srcTel, 6);
            }
            // Separators go before the country-code checks, so "+86 138-0013-8000" ends as
            // "13800138000".
            result = result.replace("-", "");

            result = result.replace(" ", "");
            // 去掉0086、+86、00186国际区号前缀
            if (substring(result, 0, 4).equals("0086")) {

                result = substring(result, 4);

            } else if (substring(result, 0, 3).equals("+86")) {

                result = substring(result, 3);
            } else if (substring(result, 0, 5).equals("00186")) {
                result = substring(result, 5);
            }
            return result;
        }
    }

    /**
     * Returns "" instead of throwing when start is out of range, letting callers compare prefixes
     * of short strings without a try block.
     */
    protected static String substring(String content, int start) {
        String substr;
        try {
            substr = content.substring(start);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        return substr;
    }

    /**
     * The third argument is a length added to start, not an end index; substring(s, 5, 3) reads
     * chars 5 to 7, and "" comes back when the string is too short.
     */
    protected static String substring(String content, int start, int end) {
        String substr;
        try {
            substr = content.substring(start, start + end);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        return substr;
    }

    /**
     * A null or empty list, or a null value, gives false; otherwise compares with equals against
     * each entry.
     */
    protected static boolean inArray(String value, String[] list) {

        if (list == null || list.length == 0) {
            return false;
        }

        if (value == null) {
            return false;
        }

        for (String aList : list) {
            if (value.equals(aList)) {
                return true;
            }
        }

        return false;
    }

    //处理json串
    public static String dealWithJson(String json) {
        // Each ':' followed directly by '"' opens a value; inside it any '"' not followed by ','
        // or '}' becomes '”', and the scan stops at the first quote that is. For example {"a":"say
        // "hi"","b":1} becomes {"a":"say ”hi”","b":1}.
        char[] chars = json.toCharArray();
        int size = chars.length;
        for (int i = 0; i < size; i++) {
            if (chars[i] == ':') {
                if (chars[i + 1] == '"') {
                    for (int j = i + 2; j < size; j++) {

                        if (chars[j] == '"' && chars[j + 1] != ',' && chars[j + 1] != '}') {//找到了引号
                            chars[j] = '”';
                        } else if (chars[j] == '"' && (chars[j + 1] == ',' || chars[j + 1] == '}')) {//找到了闭合的那个引号 break
                            break;
                        }

                    }
                }

            }

        }
        return new String(chars);
    }

    /**
     * Joins with commas and returns null for an empty list; because an empty joined value restarts
     * the join, ["", "a"] gives "a".
     */
    public static String ListToString(List<String> list){
        String ids = null;
        for (String id : list) {
            if (TextUtils.isEmpty(ids))
                ids = id;
            else
                ids = ids + "," + id;
        }
        return  ids;
    }

    public static String jsonString(String json){
        // Applies the same quote replacement as dealWithJson, character for character.
        char[] chars = json.toCharArray();
        int size = chars.length;
        for (int i = 0; i < size; i++) {
            if (chars[i] == ':') {
                if (chars[i + 1] == '"') {
                    for (int j = i + 2; j < size; j++) {

                        if (chars[j] == '"' && chars[j + 1] != ',' && chars[j + 1] != '}') {//找到了引号
                            chars[j] = '”';
                        } else if (chars[j] == '"' && (chars[j + 1] == ',' || chars[j + 1] == '}')) {//找到了闭合的那个引号 break
                            break;
                        }

                    }
                }

            }

        }
        return new String(chars);
    }

    /**
     * gradeLayoutRes and gradeImageRes each hold ten entries for grades 1 to 10, read by the same
     * zero-based index.
     */
    public static int[] gradeLayoutRes = new int[]{R.drawable.rounder_grade_gradient_1,
            R.drawable.rounder_grade_gradient_2, R.drawable.rounder_grade_gradient_3,
            R.drawable.rounder_grade_gradient_4, R.drawable.rounder_grade_gradient_5,
            R.drawable.rounder_grade_gradient_6, R.drawable.rounder_grade_gradient_7,
            R.drawable.rounder_grade_gradient_8, R.drawable.rounder_grade_gradient_9,
            R.drawable.rounder_grade_gradient_10};

    public static int[] gradeImageRes = new int[]{R.mipmap.grade1, R.mipmap.grade2, R.mipmap.grade3,
            R.mipmap.grade4, R.mipmap.grade5, R.mipmap.grade6, R.mipmap.grade7,
            R.mipmap.grade8, R.mipmap.grade9, R.mipmap.grade10};

    /**
     * contellationArr2, contellationArr3, contellationArr4 and constellatesArrl all run from aries
     * to pisces, so one index picks a sign's date range, icon, "_write" icon and name together.
     */
    public static final String[] contellationArr2 = {
            "3.21-4.19", "4.20-5.20",
            "5.21-6.21", "6.22-7.22",
            "7.22-8.22", "8.23-9.22",
            "9.23-10.23", "10.24-11.22",
            "11.23-12.23", "12.24-1.19",
            "1.20-2.18", "2.19-3.20",
    };

    public static final int[] contellationArr3 = {
            R.mipmap.aries,
            R.mipmap.taurus,
            R.mipmap.gemini,
            R.mipmap.cancer,
            R.mipmap.leo,
            R.mipmap.virgo,
            R.mipmap.libra,
            R.mipmap.scorpio,
            R.mipmap.sagittarius,
            R.mipmap.capricorn,
            R.mipmap.aquarius,
            R.mipmap.pisces
    };
    public static final int[] contellationArr4 = {
            R.mipmap.aries_write,
            R.mipmap.taurus_write,
            R.mipmap.gemini_write,
            R.mipmap.cancer_write,
            R.mipmap.leo_write,
            R.mipmap.virgo_write,
            R.mipmap.libra_write,
            R.mipmap.scorpio_write,
            R.mipmap.sagittarius_write,
            R.mipmap.capricorn_write,
            R.mipmap.aquarius_write,
            R.mipmap.pisces_write
    };

    public static int[] constellatesArrl = new int[]{R.string.aries, R.string.taurus
            , R.string.gemini, R.string.cancer, R.string.leo, R.string.virgo
            , R.string.libra, R.string.scorpio, R.string.sagitarius, R.string.capricorn
            , R.string.aquarius, R.string.pisces};

    /**
     * English three-letter month names indexed from 0 for January, matching Calendar.MONTH.
     */
    public static String[] monthString = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
}
