/*
 * Forwards user-card calls from Unreal code to the DTDUserCard singleton, one static method per
 * operation. It has overloads for string, long, double and boolean property values. getValue is
 * the one method that answers through a callback: it wraps the caller's IGetterObject in a lambda
 * that passes the found value on.
 */
package com.eltenix.analytics.unrealwrapper;

import androidx.annotation.NonNull;

import com.eltenix.analytics.external.people.DTDUserCard;

import java.util.ArrayList;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public final class DTDUserCardUnreal {

    public static void setTester(@NonNull boolean isTester) {
        DTDUserCard.INSTANCE.setTester(isTester);
    }

    public static void setCheater( @NonNull boolean isCheater) {
        DTDUserCard.INSTANCE.setCheater(isCheater);
    }

    public static void set(@NonNull String key, @NonNull String value) {
        DTDUserCard.INSTANCE.set(key, value);
    }

    /**
     * Java picks the overload from the static type of value, so a call with an int argument widens
     * to long and lands here rather than in the double version.
     */
    public static void set(@NonNull String key, @NonNull long value) {
        DTDUserCard.INSTANCE.set(key, value);
    }

    public static void set(@NonNull String key, @NonNull double value) {
        DTDUserCard.INSTANCE.set(key, value);
    }

    public static void set(@NonNull String key, @NonNull boolean value) {
        DTDUserCard.INSTANCE.set(key, value);
    }

    public static void unset(@NonNull String key) {
        DTDUserCard.INSTANCE.unset(key);
    }

    public static void unset(@NonNull ArrayList<String> propertyList) {
        DTDUserCard.INSTANCE.unset(propertyList);
    }

    public static void clearUser() {
        DTDUserCard.INSTANCE.clearUser();
    }

    public static void increment(@NonNull String key, @NonNull long value) {
        DTDUserCard.INSTANCE.increment(key, value);
    }

    public static void increment(@NonNull String key, @NonNull double value) {
        DTDUserCard.INSTANCE.increment(key, value);
    }

    public static void getValue(@NonNull String pattern, @NonNull IGetterObject callBack) {
        // The value reaches the caller only through callBack, not as a return value. The lambda
        // returns null to satisfy the SDK callback's return type.
        DTDUserCard.INSTANCE.getValue(pattern, value -> {
            callBack.onResult(value);
            return null;
        });
    }
}
