/*
 * Abstract base for redemption outcomes, holding the redeemed code as given.
 */
package com.cynovik.sdk.core.model.redeem;

public abstract class RedeemResult {
    public final String code;
    public RedeemResult(String code) {
        this.code = code;
    }
}
