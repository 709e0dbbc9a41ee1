/*
 * Gathers stateless static helpers used across the app: pixel conversion, id-based palette picks,
 * string validation and formatting, URL and query parsing, MD5 and HMAC-SHA1 digests, drawn
 * bitmaps and a looping view animation. The only shared state is the constant palettes and one
 * Random instance, so the methods can be called in any order and from any thread that may use
 * their arguments. Several helpers build on each other: shortUrl hashes with md5,
 * parseImageUrlSize reads the name from parseFileName, and drawDefaultFace draws through
 * drawTextIcon. Bitmap helpers always return a new ARGB_8888 bitmap and leave their input
 * untouched.
 */
package com.garmeren.android.utils;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: units, colors, simple validation, hashing and the
 * drawn default faces and map icons.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class Util {

    /**
     * Palette of the drawing tool and of the collection entries in the more menu.
     */
    public static final int[] colors = new int[]{0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
            0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B,
            0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B, 0xFF000000,
            0xFFB71C1C, 0xFF880E4F, 0xFF4A148C, 0xFF311B92, 0xFF1A237E, 0xFF0D47A1, 0xFF01579B, 0xFF006064,
            0xFF004D40, 0xFF1B5E20, 0xFF33691E, 0xFF827717, 0xFFF57F17, 0xFFFF6F00, 0xFFE65100, 0xFFBF360C,
            0xFF3E2723, 0xFF212121, 0xFF263238, 0xFFFFFFFF};

    /**
     * Darker text colors picked by id in getFontColor; eight entries, so ids wrap every eight.
     */
    private static final int[] fontColors = new int[]{0xFFD32F2F, 0xFF7B1FA2, 0xFF303F9F, 0xFF0288D1,
            0xFF00796B, 0xFF388E3C, 0xFFF57C00, 0xFF5D4037};

    /**
     * Upper bound in pixels for the longer side of an image, applied by resize.
     */
    private static final int MAX_IMAGE_SIZE = 720;

    /**
     * One shared generator, so quick successive calls do not each build a fresh Random.
     */
    private static final Random random = new Random();

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, which rounds positive
     * values to the nearest pixel; 10dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A stable color per id, so the same user keeps the same face color.
     */
    public static int getBackgroundColor(long id) {
        // The modulus is one less than the palette length, so the last entry is never picked; with
        // 40 colors, id 41 maps to index 41 % 39 = 2.
        return colors[(int) (Math.abs(id) % (colors.length - 1))];
    }

    /**
     * Unlike getBackgroundColor, the modulus covers every entry of fontColors.
     */
    public static int getFontColor(long id) {
        return fontColors[(int) (Math.abs(id) % fontColors.length)];
    }

    /**
     * The bound excludes the last palette entry, matching getBackgroundColor.
     */
    public static int getRandomColor() {
        return colors[random.nextInt(colors.length - 1)];
    }

    /**
     * Returns the digest as 32 lowercase hex characters, two per byte; the & 0xff keeps negative
     * bytes from printing with a sign.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Failures are rethrown unchecked, so callers need no try block; a null text fails
            // here too.
            throw new RuntimeException(e);
        }
    }

    /**
     * Initials for a drawn face: the first letter of each name, or the first two letters of the
     * only name given.
     */
    public static String getShortName(String firstName, String lastName) {
        // Null and blank names are treated alike by trimming to empty first.
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        if (first.length() > 0 && last.length() > 0) {
            return (first.substring(0, 1) + last.substring(0, 1)).toUpperCase();
        }
        String name = first.length() > 0 ? first : last;
        if (name.length() == 0) {
            return "";
        }
        // The min guards a one-letter name: "al" gives "AL", "a" gives "A".
        return name.substring(0, Math.min(2, name.length())).toUpperCase();
    }

    /**
     * Surrounding whitespace is trimmed before parsing, so " 42 " counts as a long; values past
     * the long range fail parsing and return false.
     */
    public static boolean isLong(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same rules as isLong but limited to the int range, so "3000000000" is false here.
     */
    public static boolean isInteger(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Integer.parseInt(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A digits-only string, as used for local stream entry ids.
     */
    public static boolean validateNumber(String text) {
        // No trimming and no sign, so " 12" and "-12" are rejected while the digit count is
        // unlimited.
        return !TextUtils.isEmpty(text) && text.matches("[0-9]+");
    }

    /**
     * Accepts "3" and "3.25" after trimming, but not ".5", "3." or a sign.
     */
    public static boolean validateFloat(String text) {
        return !TextUtils.isEmpty(text) && text.trim().matches("[0-9]+(\\.[0-9]+)?");
    }

    public static boolean validatePhoneNumber(String text) {
        // An optional plus, one digit, then 5 to 19 digits, spaces or hyphens, so 6 to 20
        // characters without the plus: "123 456" passes, "12345" does not.
        return !TextUtils.isEmpty(text) && text.trim().matches("\\+?[0-9][0-9 \\-]{5,19}");
    }

    public static boolean validateUrl(String text) {
        // The scheme match ignores case and needs at least one non-space character after the
        // slashes; the text is not trimmed.
        return !TextUtils.isEmpty(text) && text.matches("(?i)^(https?|rtmp|ftp)://\\S+");
    }

    /**
     * Null, 0/0 and out of range coordinates are no location.
     */
    public static boolean validateLocation(Double lat, Double lng) {
        if (lat == null || lng == null) {
            return false;
        }
        // The exact origin is taken as an unset position, not a real place.
        if (lat == 0 && lng == 0) {
            return false;
        }
        return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }

    /**
     * Great circle distance in meters.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine formula: a and b are the latitude and longitude differences in radians, and s
        // is the central angle between the points.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // Scaled by the WGS84 equatorial radius in meters.
        return s * 6378137.0;
    }

    /**
     * Meters shown in miles with one decimal.
     */
    public static String convertDistance(Context context, Double meters) {
        // A null distance counts as zero; 1609.344 meters make one mile, so 3218.688 m gives 2.
        double miles = (meters == null ? 0 : meters) / 1609.344;
        // The pattern keeps at most one decimal and drops a trailing zero, so 2.0 shows as "2" and
        // 1.26 as "1.3".
        return new DecimalFormat("0.#").format(miles) + " " + context.getString(R.string.miles);
    }

    /**
     * Scales a size down so that neither side exceeds the image limit, keeping the ratio.
     */
    public static int[] resize(int width, int height) {
        if (width <= 0 || height <= 0) {
            // Non-positive sides are lifted to 1 so callers never get a zero or negative bitmap
            // size.
            return new int[]{Math.max(width, 1), Math.max(height, 1)};
        }
        int max = Math.max(width, height);
        if (max <= MAX_IMAGE_SIZE) {
            return new int[]{width, height};
        }
        // Both sides use the same factor, so 1440x960 scales by 0.5 to 720x480.
        float scale = (float) MAX_IMAGE_SIZE / max;
        // Truncation could turn a very thin side into 0, hence the minimum of 1.
        return new int[]{Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale))};
    }

    /**
     * Reads a "_WIDTHxHEIGHT" size from an image url and scales it to the given width; a url
     * without a size gives a square.
     */
    public static int[] parseImageUrlSize(String url, int width) {
        if (url != null) {
            // The first digitsxdigits run in the bare file name is taken, whatever surrounds it.
            Matcher matcher = Pattern.compile("(\\d+)[xX](\\d+)").matcher(parseFileName(url));
            if (matcher.find()) {
                try {
                    int w = Integer.parseInt(matcher.group(1));
                    int h = Integer.parseInt(matcher.group(2));
                    if (w > 0 && h > 0) {
                        // The product is computed in long so a large width times height cannot
                        // overflow; "photo_800x600" at width 400 gives 400 * 600 / 800 = 300.
                        return new int[]{width, (int) ((long) width * h / w)};
                    }
                } catch (NumberFormatException e) {
                    // too large to be a size
                }
            }
        }
        return new int[]{width, width};
    }

    /**
     * The last path segment of a url, without query and extension.
     */
    public static String parseFileName(String url) {
        if (url == null) {
            return null;
        }
        String name = url;
        // The query is cut first, so slashes or dots inside it cannot affect the name.
        int index = name.indexOf('?');
        if (index >= 0) {
            name = name.substring(0, index);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        index = name.lastIndexOf('.');
        // index > 0 rather than >= 0 keeps names that start with a dot whole; "a/b/c.d.jpg?x=1"
        // gives "c.d".
        if (index > 0) {
            name = name.substring(0, index);
        }
        return name;
    }

    /**
     * Null clears the view instead of throwing.
     */
    public static void setRichText(TextView textView, String text) {
        if (text == null) {
            textView.setText("");
            return;
        }
        // Newlines become breaks because HTML parsing would otherwise fold them into spaces.
        textView.setText(Html.fromHtml(text.replace("\n", "<br/>")));
    }

    /**
     * Shows text followed by the value and an icon drawn after it.
     */
    public static void setRichTextIcon(TextView textView, String text, String value, int iconRes) {
        // Two trailing spaces: the last is covered by the icon span, the one before keeps a gap
        // between value and icon.
        SpannableString span = new SpannableString(text + " " + value + "  ");
        span.setSpan(new ImageSpan(textView.getContext(), iconRes), span.length() - 1, span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
    }

    /**
     * The whole text gets the color; null text yields an empty span.
     */
    public static SpannableString getColorSpan(Resources resources, String text, int colorRes) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        span.setSpan(new ForegroundColorSpan(resources.getColor(colorRes)), 0, span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * The colored text followed by the plain text.
     */
    public static SpannableString getColorSpan(Resources resources, String colored, String text, int colorRes) {
        String head = colored == null ? "" : colored;
        SpannableString span = new SpannableString(head + (text == null ? "" : text));
        // Only the first head.length() characters are colored, so the plain text after it keeps
        // the view's color.
        span.setSpan(new ForegroundColorSpan(resources.getColor(colorRes)), 0, head.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Null and empty parts are skipped, and the separator only goes between kept parts, so ["a",
     * "", "b"] with "," gives "a,b".
     */
    public static String joinString(String[] parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static String joinString(List<String> parts, String separator) {
        // Copies the list into an array and delegates, so the same skipping rules apply.
        return joinString(parts.toArray(new String[parts.size()]), separator);
    }

    /**
     * Replaces the host of an rtmp url with the host of the given rtmp domain.
     */
    public static String parseRtmpVhost(String url, String domain) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(domain)) {
            return url;
        }
        // The host is taken from the domain by dropping any scheme and everything from the first
        // slash.
        String host = domain;
        int index = host.indexOf("://");
        if (index >= 0) {
            host = host.substring(index + 3);
        }
        index = host.indexOf('/');
        if (index >= 0) {
            host = host.substring(0, index);
        }
        index = url.indexOf("://");
        // An url without a scheme, or a domain that leaves no host, returns the url unchanged.
        if (index < 0 || host.length() == 0) {
            return url;
        }
        int end = url.indexOf('/', index + 3);
        return url.substring(0, index + 3) + host + (end < 0 ? "" : url.substring(end));
    }

    /**
     * Four six-letter codes derived from the md5 of the url; any of them may serve as the short
     * form.
     */
    public static String[] shortUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return new String[0];
        }
        // A 62-character alphabet; every index the mask below can produce is within it.
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String hex = md5(url);
        String[] result = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each of the four 8-hex-digit slices of the 32-digit md5 gives a 32-bit value,
            // trimmed to its low 30 bits.
            long value = 0x3FFFFFFF & Long.parseLong(hex.substring(i * 8, i * 8 + 8), 16);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < 6; j++) {
                // The 0x3D mask caps the index at 61, and shifting by 5 moves to the next group of
                // bits for the next letter.
                sb.append(chars.charAt((int) (0x0000003D & value)));
                value = value >> 5;
            }
            result[i] = sb.toString();
        }
        return result;
    }

    public static String findUrl(String text) {
        if (text == null) {
            return null;
        }
        // Matches the first http or https run up to whitespace, so trailing punctuation stays in
        // the result.
        Matcher matcher = Pattern.compile("(?i)(https?://[^\\s]+)").matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static Map<String, String> parseUrlParas(String query) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(query)) {
            return map;
        }
        // Later duplicates overwrite earlier ones, as the map keeps one value per key.
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            try {
                // index > 0 needs a non-empty key; a pair such as "=x" falls to the next branch
                // and becomes key "=x" with an empty value.
                if (index > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                } else if (pair.length() > 0) {
                    map.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A pair that fails to decode is kept raw as a key with an empty value, so one bad
                // pair does not lose the rest.
                map.put(pair, "");
            }
        }
        return map;
    }

    /**
     * The json text with a leading byte order mark and whitespace removed.
     */
    public static String readEncodingJson(String text) {
        if (text == null) {
            return null;
        }
        // Some servers prefix JSON with a byte order mark, which a parser would reject as a
        // leading character.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        return text.trim();
    }

    /**
     * OAuth 1.0 HMAC-SHA1 signature, base64 and url encoded.
     */
    public static String generateSignature(String baseString, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            byte[] bytes = mac.doFinal(baseString.getBytes("UTF-8"));
            // NO_WRAP keeps the base64 on one line, and URL encoding escapes its plus, slash and
            // equals signs for use in a header or query.
            return URLEncoder.encode(Base64.encodeToString(bytes, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            // Any failure, including a null key or base string, surfaces as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    public static String getUnique() {
        // A random UUID without hyphens, always 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getFileSize(long size) {
        // Thresholds use 1024 per step; 1536 gives "1.5KB" and 1023 stays "1023B".
        if (size < 1024) {
            return size + "B";
        }
        DecimalFormat format = new DecimalFormat("0.##");
        if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        }
        // The long literal keeps 1024 cubed from overflowing int arithmetic.
        if (size < 1024L * 1024 * 1024) {
            return format.format(size / 1024.0 / 1024.0) + "MB";
        }
        return format.format(size / 1024.0 / 1024.0 / 1024.0) + "GB";
    }

    /**
     * Counts above a thousand as "1.2k", above a million as "1.2m".
     */
    public static String floatString(long count) {
        DecimalFormat format = new DecimalFormat("0.#");
        // Checked from the largest unit down so a million is not reported as "1000k"; 1500 gives
        // "1.5k".
        if (count >= 1000000) {
            return format.format(count / 1000000.0) + "m";
        }
        if (count >= 1000) {
            return format.format(count / 1000.0) + "k";
        }
        return String.valueOf(count);
    }

    /**
     * Null is formatted as zero; the pattern follows DecimalFormat syntax and the default locale.
     */
    public static String parseInt(Integer value, String pattern) {
        return new DecimalFormat(pattern).format(value == null ? 0 : value);
    }

    public static String parseDouble(double value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    public static double formatDouble(double value, String pattern) {
        // US symbols force a dot decimal separator, so the formatted text always parses back; a
        // comma locale would make parseDouble fail.
        return Double.parseDouble(new DecimalFormat(pattern, new java.text.DecimalFormatSymbols(java.util.Locale.US)).format(value));
    }

    public static long[] toPrimitives(Long[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            // Unboxing fails on any null element.
            result[i] = values[i];
        }
        return result;
    }

    /**
     * count distinct numbers from min to max, inclusive, in random order.
     */
    public static int[] randSort(int min, int max, int count) {
        // Every value from min to max is listed, so memory grows with the range; min greater than
        // max leaves the list empty.
        List<Integer> list = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        // count is capped at the range size, so min 1, max 5, count 3 gives three distinct values
        // out of 1 to 5.
        int size = Math.min(count, list.size());
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static Bitmap drawDefaultFace(String shortName, int color) {
        // Defaults to a 120 pixel face.
        return drawDefaultFace(shortName, color, 120);
    }

    /**
     * A round face of the given color with the initials in white; no initials draws the plain
     * circle.
     */
    public static Bitmap drawDefaultFace(String shortName, int color, int size) {
        // The text height is 40% of the diameter, so 120 pixels gives 48.
        return drawTextIcon(shortName, color, size, (int) (size * 0.4f));
    }

    /**
     * A round map marker of the given color and diameter with text of the given size.
     */
    public static Bitmap drawTextIcon(String text, int color, int size, int textSize) {
        // Bitmap creation rejects a zero size, so the diameter is at least 1.
        size = Math.max(size, 1);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down until the glyphs sit centered vertically.
            canvas.drawText(text, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2, paint);
        }
        return bitmap;
    }

    /**
     * The icon tinted with the color, keeping its alpha.
     */
    public static Bitmap drawOverIcon(Bitmap icon, int color) {
        Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the icon's alpha and replaces its colors with the given one, so transparent
        // areas stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(icon, 0, 0, paint);
        return bitmap;
    }

    /**
     * The bitmap cut to a circle.
     */
    public static Bitmap makeRoundCorner(Bitmap bitmap) {
        // The output is the largest centered square, so a 200x100 bitmap gives a 100 pixel circle
        // cropped from left 50.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        // The oval is drawn first; with SRC_IN the source bitmap then shows only where the oval
        // already has pixels, and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Starts an endless pulse between the two scales with a small shake of the given degrees.
     */
    public static ObjectAnimator startShakeByPropertyAnim(View view, float scaleSmall, float scaleLarge, float shakeDegrees, long duration) {
        // Scale goes from 1 to scaleSmall at a quarter, up to scaleLarge at half, holds until
        // three quarters, then returns to 1, so each repeat starts and ends at normal size.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1.0f), Keyframe.ofFloat(0.25f, scaleSmall),
                Keyframe.ofFloat(0.5f, scaleLarge), Keyframe.ofFloat(0.75f, scaleLarge),
                Keyframe.ofFloat(1.0f, 1.0f));
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1.0f), Keyframe.ofFloat(0.25f, scaleSmall),
                Keyframe.ofFloat(0.5f, scaleLarge), Keyframe.ofFloat(0.75f, scaleLarge),
                Keyframe.ofFloat(1.0f, 1.0f));
        // Rotation swings between minus and plus shakeDegrees during the first half and rests at 0
        // for the second half.
        PropertyValuesHolder rotate = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(0.1f, -shakeDegrees),
                Keyframe.ofFloat(0.2f, shakeDegrees), Keyframe.ofFloat(0.3f, -shakeDegrees),
                Keyframe.ofFloat(0.4f, shakeDegrees), Keyframe.ofFloat(0.5f, 0f),
                Keyframe.ofFloat(1.0f, 0f));
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, rotate);
        animator.setDuration(duration);
        // The animation repeats until cancelled, so the caller must keep the returned animator and
        // cancel it, for example when the view goes away.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
        return animator;
    }
}
