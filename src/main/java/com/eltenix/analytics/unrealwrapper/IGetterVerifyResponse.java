package com.eltenix.analytics.unrealwrapper;

/**
 * Callback that receives the result of a payment verification and the receipt status value.
 */
public interface IGetterVerifyResponse {
    /**
     * DTDAntiCheatUnreal fills status from the verification result and receiptStatus from its
     * numeric value.
     */
    void onResult(String status, long receiptStatus);

}
