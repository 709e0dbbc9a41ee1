/*
 * Parses one JSON string into a list of Fortune entries, one for each of the twelve sign names
 * present under a chosen key. The signs are checked in fixed order from aries to pisces, and each
 * present sign is read into a Fortune titled with that sign name, with career, general, love and
 * wellness text. The same list instance is cleared and refilled on every call, so a returned list
 * is overwritten by the next call on the same object.
 */
package com.garmeren.android.utils;

import com.garmeren.android.model.Fortune;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FortuneJsonUtil {
    public String json;
    /**
     * Owned by this object and returned directly by getFortuneList rather than copied.
     */
    public List<Fortune> list;

    public FortuneJsonUtil() {
        list = new ArrayList<Fortune>();
    }

    /**
     * Example: json {"today":{"leo":{"love":"x"}}} with key "today" gives one Fortune titled "leo"
     * with love "x" and career, general and wellness "", because optString returns an empty string
     * for a missing name.
     */
    public List<Fortune> getFortuneList(String json, String key) {
        // Clearing first keeps entries from a previous call out of this result.
        list.clear();
        try {
            JSONObject obj = new JSONObject(json);
            // If key is missing or is not an object, this throws and the method returns an empty
            // list.
            JSONObject jsonObject = obj.getJSONObject(key);
            // A missing sign is skipped, so the list holds only the signs present, in this fixed
            // order, not in the order they appear in the JSON.
            if (jsonObject.has("aries")) {
                // If a sign's value is not an object, this throws; signs already added stay in the
                // list and later signs are not read.
                JSONObject aries = jsonObject.getJSONObject("aries");
                Fortune fortune = new Fortune();
                fortune.title = "aries";
                fortune.career = aries.optString("career");
                fortune.general = aries.optString("general");
                fortune.love = aries.optString("love");
                fortune.wellness = aries.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("taurus")) {
                JSONObject taurus = jsonObject.getJSONObject("taurus");
                Fortune fortune = new Fortune();
                fortune.title = "taurus";
                fortune.career = taurus.optString("career");
                fortune.general = taurus.optString("general");
                fortune.love = taurus.optString("love");
                fortune.wellness = taurus.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("gemini")) {
                JSONObject gemini = jsonObject.getJSONObject("gemini");
                Fortune fortune = new Fortune();
                fortune.title = "gemini";
                fortune.career = gemini.optString("career");
                fortune.general = gemini.optString("general");
                fortune.love = gemini.optString("love");
                fortune.wellness = gemini.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("cancer")) {
                JSONObject cancer = jsonObject.getJSONObject("cancer");
                Fortune fortune = new Fortune();
                fortune.title = "cancer";
                fortune.career = cancer.optString("career");
                fortune.general = cancer.optString("general");
                fortune.love = cancer.optString("love");
                fortune.wellness = cancer.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("leo")) {
                JSONObject leo = jsonObject.getJSONObject("leo");
                Fortune fortune = new Fortune();
                fortune.title = "leo";
                fortune.career = leo.optString("career");
                fortune.general = leo.optString("general");
                fortune.love = leo.optString("love");
                fortune.wellness = leo.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("virgo")) {
                JSONObject virgo = jsonObject.getJSONObject("virgo");
                Fortune fortune = new Fortune();
                fortune.title = "virgo";
                fortune.career = virgo.optString("career");
                fortune.general = virgo.optString("general");
                fortune.love = virgo.optString("love");
                fortune.wellness = virgo.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("libra")) {
                JSONObject libra = jsonObject.getJSONObject("libra");
                Fortune fortune = new Fortune();
                fortune.title = "libra";
                fortune.career = libra.optString("career");
                fortune.general = libra.optString("general");
                fortune.love = libra.optString("love");
                fortune.wellness = libra.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("scorpio")) {
                JSONObject scorpio = jsonObject.getJSONObject("scorpio");
                Fortune fortune = new Fortune();
                fortune.title = "scorpio";
                fortune.career = scorpio.optString("career");
                fortune.general = scorpio.optString("general");
                fortune.love = scorpio.optString("love");
                fortune.wellness = scorpio.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("sagittarius")) {
                JSONObject sagittarius = jsonObject.getJSONObject("sagittarius");
                Fortune fortune = new Fortune();
                fortune.title = "sagittarius";
                fortune.career = sagittarius.optString("career");
                fortune.general = sagittarius.optString("general");
                fortune.love = sagittarius.optString("love");
                fortune.wellness = sagittarius.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("capricorn")) {
                JSONObject capricorn = jsonObject.getJSONObject("capricorn");
                Fortune fortune = new Fortune();
                fortune.title = "capricorn";
                fortune.career = capricorn.optString("career");
                fortune.general = capricorn.optString("general");
                fortune.love = capricorn.optString("love");
                fortune.wellness = capricorn.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("aquarius")) {
                JSONObject aquarius = jsonObject.getJSONObject("aquarius");
                Fortune fortune = new Fortune();
                fortune.title = "aquarius";
                fortune.career = aquarius.optString("career");
                fortune.general = aquarius.optString("general");
                fortune.love = aquarius.optString("love");
                fortune.wellness = aquarius.optString("wellness");
                list.add(fortune);
            }
            if (jsonObject.has("pisces")) {
                JSONObject pisces = jsonObject.getJSONObject("pisces");
                Fortune fortune = new Fortune();
                fortune.title = "pisces";
                fortune.career = pisces.optString("career");
                fortune.general = pisces.optString("general");
                fortune.love = pisces.optString("love");
                fortune.wellness = pisces.optString("wellness");
                list.add(fortune);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same instance as the list field, so holding it across calls sees later results.
        return list;
    }
}
