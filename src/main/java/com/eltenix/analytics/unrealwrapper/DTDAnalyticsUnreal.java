/*
 * Static entry points that turn the plain arguments of C++ callers into calls on
 * DTDAnalytics.INSTANCE, keeping no state of their own. Map arguments arrive as JSON object text:
 * jsonToMap parses them, and jsonToLongMap keeps only the numeric entries, as longs.
 * virtualCurrencyPayment then narrows those longs again to ints. Enum values cross the boundary as
 * ordinals: inbound for the accrual type, outbound for remote config results. Each getter wraps
 * its IGetter callback in a lambda that passes the value on and returns null to satisfy the
 * callback's return type.
 */
package com.eltenix.analytics.unrealwrapper;

import android.content.Context;

import androidx.annotation.NonNull;

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult;
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener;
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult;
import com.eltenix.analytics.external.analytics.DTDAccrualType;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters;
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters;
import com.eltenix.analytics.external.analytics.DTDReferralProperty;
import com.eltenix.analytics.external.analytics.DTDSocialNetwork;
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters;
import com.eltenix.analytics.internal.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public final class DTDAnalyticsUnreal {

    public static void initialize(@NonNull String appKey, @NonNull Context context) {
        DTDAnalytics.INSTANCE.initialize(appKey, context);
    }

    /**
     * Results arrive at the Unreal listener as the enums' ordinals; a failure's info is its message.
     */
    public static void initializeWithAbTests(@NonNull String appKey, @NonNull Context context, @NonNull DTDRemoteConfigListenerUnreal listener) {
        // The anonymous adapter captures the C++ listener and forwards each of the three callbacks
        // at once, translating only the argument types.
        DTDAnalytics.INSTANCE.initializeWithAbTests(appKey, context, new DTDRemoteConfigListener() {
            @Override
            public void onReceived(@NonNull DTDRemoteConfigReceiveResult result) {
                // The ordinal follows the declaration order of DTDRemoteConfigReceiveResult, so
                // reordering its constants changes the numbers C++ receives. In AbTestTest a
                // successful start reports 0 and a start whose config fetch fails reports 1.
                listener.onReceived(result.ordinal());
            }

            @Override
            public void onPrepareToChange() {
                listener.onPrepareToChange();
            }

            @Override
            public void onChanged(@NonNull DTDRemoteConfigChangeResult result, Exception ex) {
                // A null exception gives null info, and so does an exception whose getMessage
                // returns null, so the listener must accept null in both cases.
                listener.onChanged(result.ordinal(), ex == null ? null : ex.getMessage());
            }
        });
    }

    /**
     * Maps arrive from C++ as JSON object text; malformed text is logged and gives an empty map.
     */
    private static Map<String, Object> jsonToMap(String json) {
        // A new map per call; it stays empty when the text fails to parse, because the JSONObject
        // constructor throws before any entry is copied.
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject jo = new JSONObject(json);
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep their org.json types: nested objects and arrays stay JSONObject and
                // JSONArray, and a JSON null is stored as JSONObject.NULL rather than as Java
                // null.
                map.put(key, jo.get(key));
            }
        } catch (Exception e) {
            Logger.INSTANCE.error("jsonToMap", e);
        }
        return map;
    }

    /**
     * Drops every entry whose value is not a Number and truncates fractions: {"gold": 2.9, "gems":
     * "5", "xp": 7} gives {gold=2, xp=7}, because the quoted 5 is a String.
     */
    private static Map<String, Long> jsonToLongMap(String json) {
        Map<String, Long> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : jsonToMap(json).entrySet()) {
            if (entry.getValue() instanceof Number) {
                map.put(entry.getKey(), ((Number) entry.getValue()).longValue());
            }
        }
        return map;
    }

    public static void customEvent(@NonNull String eventName, @NonNull String jsonParameters) {
        DTDAnalytics.INSTANCE.customEvent(eventName, new DTDCustomEventParameters(jsonToMap(jsonParameters)));
    }

    public static void levelUp(int level, @NonNull String jsonBalance) {
        // The balance goes through jsonToLongMap, so malformed text reaches levelUp as an empty
        // map rather than as an error.
        DTDAnalytics.INSTANCE.levelUp(level, jsonToLongMap(jsonBalance));
    }

    public static void setCurrentLevel(int level) {
        DTDAnalytics.INSTANCE.setCurrentLevel(level);
    }

    public static void getCurrentLevel(@NonNull IGetterInt callBack) {
        // The level reaches the callback on whatever thread DTDAnalytics runs the lambda on; this
        // class does not switch threads.
        DTDAnalytics.INSTANCE.getCurrentLevel(level -> {
            callBack.onResult(level);
            return null;
        });
    }

    /**
     * accrualType is DTDAccrualType's ordinal: 0 earned, 1 bought.
     */
    public static void currencyAccrual(@NonNull String currencyName, int amount, @NonNull String source, int accrualType) {
        // values() is indexed by declaration order, so the C++ side must send ordinals in that
        // order. An index outside the array throws ArrayIndexOutOfBoundsException here, before the
        // SDK is called.
        DTDAnalytics.INSTANCE.currencyAccrual(currencyName, amount, source, DTDAccrualType.values()[accrualType]);
    }

    public static void currentBalance(@NonNull String jsonBalance) {
        DTDAnalytics.INSTANCE.currentBalance(jsonToLongMap(jsonBalance));
    }

    public static void virtualCurrencyPayment(@NonNull String purchaseId, @NonNull String purchaseType, int amount, @NonNull String jsonResources) {
        // Each long is narrowed with intValue, which keeps the low 32 bits: 3000000000 arrives as
        // -1294967296, and 2.9 has already become 2 in jsonToLongMap.
        Map<String, Integer> resources = new HashMap<>();
        for (Map.Entry<String, Long> entry : jsonToLongMap(jsonResources).entrySet()) {
            resources.put(entry.getKey(), entry.getValue().intValue());
        }
        DTDAnalytics.INSTANCE.virtualCurrencyPayment(purchaseId, purchaseType, amount, resources);
    }

    public static void realCurrencyPayment(@NonNull String productId, double amount, @NonNull String currencyCode, @NonNull String receipt) {
        DTDAnalytics.INSTANCE.realCurrencyPayment(productId, amount, currencyCode, receipt);
    }

    public static void subscriptionPayment(@NonNull String productId, double amount, @NonNull String currencyCode, @NonNull String receipt) {
        DTDAnalytics.INSTANCE.subscriptionPayment(productId, amount, currencyCode, receipt);
    }

    public static void subscriptionHistory(@NonNull ArrayList<String> purchases) {
        DTDAnalytics.INSTANCE.subscriptionHistory(purchases);
    }

    public static void isRestoreTransactionHistoryRequired(@NonNull IGetterBool callBack) {
        DTDAnalytics.INSTANCE.isRestoreTransactionHistoryRequired(value -> {
            callBack.onResult(value);
            return null;
        });
    }

    public static void startProgressionEvent(@NonNull String eventName, String source, int difficulty) {
        // source carries no @NonNull and may be null; it goes into the parameters object as given.
        DTDAnalytics.INSTANCE.startProgressionEvent(eventName, new DTDStartProgressionEventParameters(source, difficulty));
    }

    public static void finishProgressionEvent(@NonNull String eventName, boolean successfulCompletion, int duration, @NonNull String jsonSpent, @NonNull String jsonEarned) {
        // Spent and earned are parsed independently, so malformed text in one gives an empty map
        // for that one alone.
        DTDAnalytics.INSTANCE.finishProgressionEvent(eventName, new DTDFinishProgressionEventParameters(successfulCompletion, duration, jsonToLongMap(jsonSpent), jsonToLongMap(jsonEarned)));
    }

    public static void tutorial(int step) {
        DTDAnalytics.INSTANCE.tutorial(step);
    }

    public static void socialNetworkConnect(@NonNull String network) {
        DTDAnalytics.INSTANCE.socialNetworkConnect(new DTDSocialNetwork(network));
    }

    public static void socialNetworkPost(@NonNull String network, @NonNull String reason) {
        DTDAnalytics.INSTANCE.socialNetworkPost(new DTDSocialNetwork(network), reason);
    }

    public static void adImpression(@NonNull String network, double revenue, @NonNull String placement, @NonNull String unit) {
        DTDAnalytics.INSTANCE.adImpression(network, revenue, placement, unit);
    }

    /**
     * Keys are DTDReferralProperty names (Source, Campaign, Content, Medium, Term); others are
     * skipped.
     */
    public static void referrer(@NonNull String jsonUtmData) {
        // Keys are matched case-sensitively against the constant names, so a key of "source" does
        // not fill Source.
        Map<DTDReferralProperty, String> utmData = new HashMap<>();
        for (DTDReferralProperty property : DTDReferralProperty.values()) {
            // jsonToMap reparses the whole text once per constant, so malformed text logs one
            // error per constant. A JSON null is JSONObject.NULL and becomes the string "null"; a
            // number 7 becomes "7".
            Object value = jsonToMap(jsonUtmData).get(property.name());
            if (value != null) utmData.put(property, value.toString());
        }
        DTDAnalytics.INSTANCE.referrer(utmData);
    }

    public static void setUserId(@NonNull String userId) {
        DTDAnalytics.INSTANCE.setUserId(userId);
    }

    public static void replaceUserId(@NonNull String fromUserId, @NonNull String toUserId) {
        DTDAnalytics.INSTANCE.replaceUserId(fromUserId, toUserId);
    }

    public static void getUserId(@NonNull IGetterString callBack) {
        // The String getters below share this shape: the lambda forwards the value unchanged and
        // returns null.
        DTDAnalytics.INSTANCE.getUserId(value -> {
            callBack.onResult(value);
            return null;
        });
    }

    public static void getDeviceId(@NonNull IGetterString callBack) {
        DTDAnalytics.INSTANCE.getDeviceId(value -> {
            callBack.onResult(value);
            return null;
        });
    }

    public static void getSDKVersion(@NonNull IGetterString callBack) {
        DTDAnalytics.INSTANCE.getSDKVersion(value -> {
            callBack.onResult(value);
            return null;
        });
    }

    public static void getObfuscatedAccountId(@NonNull IGetterString callBack) {
        DTDAnalytics.INSTANCE.getObfuscatedAccountId(value -> {
            callBack.onResult(value);
            return null;
        });
    }

    public static void setTrackingAvailability(boolean enabled) {
        DTDAnalytics.INSTANCE.setTrackingAvailability(enabled);
    }

    public static void getTrackingAvailability(@NonNull IGetterBool callBack) {
        DTDAnalytics.INSTANCE.getTrackingAvailability(value -> {
            callBack.onResult(value);
            return null;
        });
    }

    public static void sendBufferedEvents() {
        DTDAnalytics.INSTANCE.sendBufferedEvents();
    }
}
