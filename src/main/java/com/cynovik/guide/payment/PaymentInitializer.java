/*
 * Hands the SDK's payment manager a single NopayPaymentProvider, registered under the store name
 * this build defines.
 */
package com.cynovik.guide.payment;

import com.cynovik.guide.BuildConfig;
import com.cynovik.sdk.core.LfyMaster;

/**
 * Registers the payment provider of this build's payment flavour with the SDK; runs once from
 * GuideApp.onCreate, after the SDK is initialised.
 */
public final class PaymentInitializer {

    /**
     * Static use only.
     */
    private PaymentInitializer() {
    }

    public static void init() {
        LfyMaster.getInstance().getPaymentManager()
                .setPaymentProvider(new NopayPaymentProvider(), BuildConfig.PAYMENT_STORE);
    }
}
