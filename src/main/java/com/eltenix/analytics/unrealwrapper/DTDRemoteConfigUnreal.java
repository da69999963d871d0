/*
 * Forwards remote-config calls from Unreal code to the DTDRemoteConfig singleton and converts its
 * data to and from JSON text. Defaults arrive as a JSON object string and become a typed map.
 * Defaults and the current config go back out as JSON object strings. Conversion errors are logged
 * rather than thrown, so callers get an empty or partial result instead of an exception.
 */
package com.eltenix.analytics.unrealwrapper;

import com.eltenix.analytics.external.abtest.DTDRemoteConfig;
import com.eltenix.analytics.external.abtest.DTDRemoteConfigCollection;
import com.eltenix.analytics.external.abtest.DTDRemoteConfigValue;
import com.eltenix.analytics.internal.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public final class DTDRemoteConfigUnreal {

    public static void cacheTestExperiment() {
        DTDRemoteConfig.INSTANCE.cacheTestExperiment();
    }

    public static void applyConfig() {
        DTDRemoteConfig.INSTANCE.applyConfig();
    }

    public static void resetConfig() {
        DTDRemoteConfig.INSTANCE.resetConfig();
    }

    public static void setRemoteConfigWaiting(double timeInSeconds) {
        DTDRemoteConfig.INSTANCE.setRemoteConfigWaiting(timeInSeconds);
    }

    public static double getRemoteConfigWaiting() {
        return DTDRemoteConfig.INSTANCE.getRemoteConfigWaiting();
    }

    public static void setGroupDefinitionWaiting(double timeInSeconds) {
        DTDRemoteConfig.INSTANCE.setGroupDefinitionWaiting(timeInSeconds);
    }

    public static double getGroupDefinitionWaiting() {
        return DTDRemoteConfig.INSTANCE.getGroupDefinitionWaiting();
    }

    public static void setDefaults(String defaultConfig) {

        // A parse error or a failure during the loop skips DTDRemoteConfig.setDefaults entirely
        // and is only logged, so a malformed string sets nothing.
        try {
            HashMap<String, Object> defaults = new HashMap<>();
            JSONObject jo = new JSONObject(defaultConfig);
            Iterator<String> iterator = jo.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = jo.get(key);
                // Only String, Long, Integer, Boolean, Double and Float values are kept. Nested
                // objects, arrays and JSON null are left out without notice. Each toString and
                // parse pair keeps the boxed type the JSON parser chose, so a value parsed as
                // Integer is stored as Integer.
                if (value instanceof String) {
                    defaults.put(key, value.toString());
                } else if (value instanceof Long) {
                    defaults.put(key, Long.parseLong(value.toString()));
                } else if (value instanceof Integer) {
                    defaults.put(key, Integer.parseInt(value.toString()));
                } else if (value instanceof Boolean) {
                    defaults.put(key, (Boolean) value);
                } else if (value instanceof Double) {
                    defaults.put(key, Double.parseDouble(value.toString()));
                } else if (value instanceof Float) {
                    defaults.put(key, Float.parseFloat(value.toString()));
                }
            }
            // The map is passed over only after every key is read, so the defaults are set in a
            // single call.
            DTDRemoteConfig.INSTANCE.setDefaults(defaults);
        } catch (Exception e) {
            Logger.INSTANCE.error("setDefaults", e);
        }
    }

    public static String getDefaults() {
        JSONObject jo = new JSONObject();
        // If copying fails part way, the entries already put stay in jo, so the returned text can
        // be partial. With no defaults, the result is "{}".
        try {
            for (Map.Entry<String, Object> entry : DTDRemoteConfig.INSTANCE.getDefaults().entrySet()) {
                jo.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            Logger.INSTANCE.error("getDefaults", e);
        }
        return jo.toString();
    }

    public static String getConfig() {
        // Any failure while building the JSON is logged, and the method returns the empty object
        // "{}".
        try {
            return collectionToJson(DTDRemoteConfig.INSTANCE.getConfig());
        } catch (Exception e) {
            Logger.INSTANCE.error("configDataToJson", e);
        }
        return "{}";
    }

    public static String collectionToJson(DTDRemoteConfigCollection config) throws JSONException {

        JSONObject collectionJson = new JSONObject();

        // Each key maps to an object holding the string value and the source as its enum ordinal,
        // for example {"k":{"value":"7","source":1}}. Reordering the source enum therefore changes
        // the numbers that readers see.
        for (Map.Entry<String, DTDRemoteConfigValue> entry : config.getEntries()) {
            DTDRemoteConfigValue remoteConfigValue = entry.getValue();
            String value = remoteConfigValue.getStringValue();
            int source = remoteConfigValue.getSource().ordinal();
            JSONObject valueJson = new JSONObject();
            // A null value is written as JSONObject.NULL because putting a Java null into a
            // JSONObject removes the key instead of keeping "value".
            if (value == null) {
                valueJson.put("value", JSONObject.NULL);
            } else {
                valueJson.put("value", value);
            }
            valueJson.put("source", source);
            collectionJson.put(entry.getKey(), valueJson);
        }
        return collectionJson.toString();
    }
}
