package com.eltenix.analytics.unrealwrapper;

import androidx.annotation.NonNull;

import com.eltenix.analytics.external.anticheat.DTDAntiCheat;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public final class DTDAntiCheatUnreal {
    public static void verifyPayment(@NonNull String receiver, @NonNull String receipt, @NonNull String signature, @NonNull IGetterVerifyResponse callBack) {
        DTDAntiCheat.INSTANCE.verifyPayment(receiver, receipt, signature, verifyResponse -> {
            // Native code gets the verification result and the receipt status's numeric value, not
            // the response object.
            callBack.onResult(verifyResponse.getVerificationResult(), verifyResponse.getReceiptStatus().getValue());
            return null;
        });
    }
}
