/*
 * Thin wrappers over one private shared-preferences file. Each setter writes with apply, so the
 * new value is visible to the getters at once and is stored to disk in the background. Each getter
 * falls back to the default it passes when the key is absent.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The OTA update's state between callbacks and between updates, kept in the app's shared
 * preferences. The retry map (device name to attempts) is stored as JSON.
 */
class ITTOTAUtils {

    private static final String PREFERENCES_NAME = "ITTOTAPreferences";
    private static final String OTA_RETRY_MAP = "PREF_OTA_RETRY_MAP";

    private ITTOTAUtils() { }

    /**
     * Every helper uses the same file, so a step stored by the handler is the one the response
     * receiver reads.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static void setBooleanSharedPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    static boolean getBooleanSharedPreference(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    static void setStringSharedPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    static String getStringSharedPreference(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    static void setIntSharedPreference(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * A missing entry gives an empty map, and malformed JSON clears any entries already copied, so
     * callers never see a partial map.
     */
    static Map<String, Object> getOTARetryMapSharedPreference(Context context) {
        Map<String, Object> map = new HashMap<>();
        String json = preferences(context).getString(OTA_RETRY_MAP, null);
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, object.get(key));
                }
            } catch (JSONException e) {
                map.clear();
            }
        }
        return map;
    }

    static void saveOTARetryMapSharedPreference(Context context, Map<String, Object> map) {
        // Replaces the stored map as a whole, so callers read it, change it and save it back.
        preferences(context).edit().putString(OTA_RETRY_MAP, new JSONObject(map).toString()).apply();
    }
}
