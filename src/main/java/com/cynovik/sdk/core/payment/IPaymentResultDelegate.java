/*
 * Receives purchase outcomes: success with receipt, failure with error code, or cancellation.
 */
package com.cynovik.sdk.core.payment;

public interface IPaymentResultDelegate {
    void onPaymentSucceeded(String receipt, String paymentMethod);
    void onPaymentFailed(String errorCode, String errorMessage);
    void onPaymentCanceled(String message);
}
