/*
 * Supplies the fixed option data for the module's pickers. The list getters build a new list of
 * hard-coded Chinese labels on every call. The lookup methods turn integer codes into display
 * strings, some read from Android string resources through the given Activity and some written
 * inline in English. isPad stands apart and estimates the physical screen diagonal from display
 * metrics. No method keeps state or calls another, so they can be called in any order.
 */
package com.garmeren.module.cupid.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:
 * Data of Cupid module’s picker and option picker
 *
 */
public class DataUtils {

    /**
     * Each getter like this builds a new ArrayList on every call, so a caller may sort, add to or
     * remove from the result without changing what later calls return. Entries come back in the
     * order they are added here.
     */
    public static List<String> getSportsData() {
        List<String> list = new ArrayList<>();
        list.add("健身房");
        list.add("游泳");
        list.add("跑步");
        list.add("单车");
        list.add("瑜伽");
        list.add("篮球");
        list.add("足球");
        list.add("排球");
        list.add("保龄球");
        list.add("滑板");
        list.add("滑雪");
        return list;
    }

    /**
     * Same pattern as the other getters: a new mutable list on each call, in the order added, with
     * no resources or Activity needed.
     */
    public static List<String> getJobData() {
        List<String> list = new ArrayList<>();
        list.add("设计");
        list.add("高管");
        list.add("创始人");
        list.add("职业经理人");
        list.add("咨询顾问");
        list.add("市场");
        list.add("产品");
        list.add("客服");
        list.add("销售");
        return list;
    }

    public static List<String> getEducationData() {
        List<String> list = new ArrayList<>();
        list.add("初中");
        list.add("高中");
        list.add("大专");
        list.add("本科");
        list.add("硕士");
        list.add("博士");
        return list;
    }

    public static List<String> getFaceData() {
        List<String> list = new ArrayList<>();
        list.add("男神");
        list.add("女神");
        list.add("女神经");
        list.add("高富帅");
        list.add("白富美");
        list.add("清秀");
        list.add("帅气");
        list.add("高冷");
        list.add("暖男");
        list.add("娇小");
        list.add("冷艳");
        list.add("美女");
        return list;
    }

    public static List<String> getLanguageData() {
        List<String> list = new ArrayList<>();
        list.add("英语");
        list.add("中文");
        list.add("蒙古语");
        list.add("德语");
        list.add("法语");
        list.add("西班牙语");
        list.add("意大利语");
        list.add("葡萄牙语");
        return list;
    }

    public static List<String> getMusicData() {
        List<String> list = new ArrayList<>();
        list.add("电子");
        list.add("嘻哈");
        list.add("流行");
        list.add("欧美");
        list.add("日韩");
        list.add("摇滚");
        list.add("R&B");
        list.add("爵士");
        list.add("布鲁斯");
        return list;
    }

    public static List<String> getFoodData() {
        List<String> list = new ArrayList<>();
        list.add("寿司");
        list.add("牛排");
        list.add("慕斯蛋糕");
        list.add("奶酪");
        list.add("生煎包");
        list.add("麻小");
        list.add("火锅");
        list.add("北京烤鸭");
        list.add("港式早茶");
        return list;
    }

    /**
     * Holds eleven entries in insertion order; a caller that keeps a picker index should read it
     * against this same order.
     */
    public static List<String> getMoviesData() {
        List<String> list = new ArrayList<>();
        list.add("老男孩");
        list.add("这个杀手不太冷");
        list.add("大话西游");
        list.add("喜剧之王");
        list.add("咨询顾问");
        list.add("X战警");
        list.add("猿星崛起");
        list.add("变形金刚");
        list.add("肖生克的救赎");
        list.add("霸王别姬");
        list.add("生化危机");
        return list;
    }

    public static List<String> getAuthorData() {
        List<String> list = new ArrayList<>();
        list.add("火影忍者");
        list.add("海贼王");
        list.add("村上春树");
        list.add("金庸");
        list.add("古龙");
        list.add("鲁迅");
        list.add("韩寒");
        list.add("郭敬明");
        list.add("王朔");
        return list;
    }

    public static List<String> getOutgoingData() {
        List<String> list = new ArrayList<>();
        list.add("大理");
        list.add("张家界");
        list.add("丽江");
        list.add("成都");
        list.add("桂林");
        list.add("三亚");
        list.add("香格里拉");
        list.add("西藏");
        list.add("鼓浪屿");
        return list;
    }

    /**
     * Maps codes 1 through 6 to localized strings read from the Activity's resources, so the text
     * follows the device locale. Any other code, including 0 or a negative value, falls through
     * the switch and yields an empty string rather than null.
     */
    public static String getEthnicity(int code, Activity activity) {
        // The empty string is what callers get for an unmatched code, so they must check for
        // emptiness, not null.
        String ethnicity = "";
        switch (code) {
            case 1:
                ethnicity = activity.getString(R.string.white_person);
                break;
            case 2:
                ethnicity = activity.getString(R.string.black_race);
                break;
            case 3:
                ethnicity = activity.getString(R.string.hispanic);
                break;
            case 4:
                ethnicity = activity.getString(R.string.chinese);
                break;
            case 5:
                ethnicity = activity.getString(R.string.japanese);
                break;
            case 6:
                ethnicity = activity.getString(R.string.korean);
                break;
        }
        return ethnicity;
    }

    /**
     * Decides whether the device counts as a tablet by its physical size, not by its pixel count
     * or resource qualifiers.
     */
    public static boolean isPad(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // physical screen diagonal in inches
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the metrics object passed in, so it must run before any of its fields
        // are read.
        display.getMetrics(metrics);
        // Dividing pixels by dots per inch gives inches along each axis; xdpi is a float, so the
        // division is not integer division. For example, 1080 px at 420 dpi is about 2.57 in and
        // 1920 px at 420 dpi is about 4.57 in.
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);

        // Pythagoras over the two squared sides. With the example above, sqrt(6.61 + 20.9) is
        // about 5.24 in, which is below 6, so the result is false. A diagonal of exactly 6 in
        // counts as a pad.
        return Math.sqrt(x + y) >= 6;
    }

    /**
     * Returns a new list of question strings read from resources, but only when role is 1. Any
     * other role gives an empty list, never null.
     */
    public static List<String> getQuestionList(Activity activity, int role) {
        List<String> list = new ArrayList<>();
        if (role == 1) {
            list.add(activity.getString(R.string.where_you_born));
            list.add(activity.getString(R.string.your_mother_name));
            list.add(activity.getString(R.string.your_childhood_nickname));
            list.add(activity.getString(R.string.your_favorite_book));
            // Five questions are added in this fixed order, so an index chosen from this list maps
            // back to this order.
            list.add(activity.getString(R.string.where_did_you_go_to_high_school));
        }
        return list;
    }

    /**
     * Same role rule as getQuestionList: role 1 gives three resource strings in this order, and
     * any other role gives an empty list.
     */
    public static List<String> getPasswordChars(Activity activity,int role) {
        List<String> list = new ArrayList<>();
        if (role == 1) {
            list.add(activity.getString(R.string.password_digit_4));
            list.add(activity.getString(R.string.password_digit_5));
            list.add(activity.getString(R.string.password_digit_6));
        }
        return list;
    }
    /**
     * Turns an ownership number into an English label. Because "Public" is both the starting value
     * and case 1, an unknown number such as 0 or 7 also returns "Public", so callers can't tell it
     * apart from a real 1.
     */
    public static  String getCollegeOwnerData(int number){
        String owner="Public";
        switch (number){
            case 1:
                owner="Public";
                break;
            case 2:
                owner="Private nonprofit";
                break;
            case 3:
                owner="Private for-profit";
                break;
        }
        return  owner;
    }
    /**
     * Turns a number into an English state or territory name. The numbering has gaps: 3, 7, 14, 43
     * and 52 are skipped, and after 56 only 60, 64, 66, 69, 70, 72 and 78 are matched.
     */
    public static String getCollegeStateData(int number){
        // Any unmatched number, a gap value included, leaves this empty string as the result.
        String state="";
        switch (number){
            case 1:
                state="Alabama";
                break;
            case 2:
                state="Alaska";
                break;
            case 4:
                state="Arizona";
                break;
            case 5:
                state="Arkansas";
                break;
            case 6:
                state="California";
                break;
            case 8:
                state="Colorado";
                break;
            case 9:
                state="Connecticut";
                break;
            case 10:
                state="Delaware";
                break;
            case 11:
                state="District of Columbia";
                break;
            case 12:
                state="Florida";
                break;
            case 13:
                state="Georgia";
                break;
            case 15:
                state="Hawaii";
                break;
            case 16:
                state="Idaho";
                break;
            case 17:
                state="Illinois";
                break;
            case 18:
                state="Indiana";
                break;
            case 19:
                state="Iowa";
                break;
            case 20:
                state="Kansas";
                break;
            case 21:
                state="Kentucky";
                break;
            case 22:
                state="Louisiana";
                break;
            case 23:
                state="Maine";
                break;
            case 24:
                state="Maryland";
                break;
            case 25:
                state="Massachusetts";
                break;
            case 26:
                state="Michigan";
                break;
            case 27:
                state="Minnesota";
                break;
            case 28:
                state="Mississippi";
                break;
            case 29:
                state="Missouri";
                break;
            case 30:
                state="Montana";
                break;
            case 31:
                state="Nebraska";
                break;
            case 32:
                state="Nevada";
                break;
            case 33:
                state="New Hampshire";
                break;
            case 34:
                state="New Jersey";
                break;
            case 35:
                state="New Mexico";
                break;
            case 36:
                state="New York";
                break;
            case 37:
                state="North Carolina";
                break;
            case 38:
                state="North Dakota";
                break;
            case 39:
                state="Ohio";
                break;
            case 40:
                state="Oklahoma";
                break;
            case 41:
                state="Oregon";
                break;
            case 42:
                state="Pennsylvania";
                break;
            case 44:
                state="Rhode Island";
                break;
            case 45:
                state="South Carolina";
                break;
            case 46:
                state="South Dakota";
                break;
            case 47:
                state="Tennessee";
                break;
            case 48:
                state="Texas";
                break;
            case 49:
                state="Utah";
                break;
            case 50:
                state="Vermont";
                break;
            case 51:
                state="Virginia";
                break;
            case 53:
                state="Washington";
                break;
            case 54:
                state="West Virginia";
                break;
            case 55:
                state="Wisconsin";
                break;
            case 56:
                state="Wyoming";
                break;
            case 60:
                state="American Samoa";
                break;
            case 64:
                state="Federated States of Micronesia";
                break;
            case 66:
                state="Guam";
                break;
            case 69:
                state="Northern Mariana Islands";
                break;
            case 70:
                state="Palau";
                break;
            case 72:
                state="Puerto Rico";
                break;
            // The highest code handled; anything above 78 returns the empty string.
            case 78:
                state="Virgin Islands";
                break;
        }
        // The result is never null: either a matched name or the empty default.
        return state;
    }
}
