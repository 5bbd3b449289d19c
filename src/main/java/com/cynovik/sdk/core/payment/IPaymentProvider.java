/*
 * Contract for a payment backend that is set up with a context, shows item prices, starts
 * purchases and receives activity results.
 */
package com.cynovik.sdk.core.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynovik.sdk.core.model.LfyCatalogItem;

public interface IPaymentProvider {
    void init(Context context);
    String getPriceDisplay(LfyCatalogItem item);
    void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
