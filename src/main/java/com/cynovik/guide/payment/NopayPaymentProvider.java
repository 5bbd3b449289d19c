/*
 * Fills the SDK payment provider interface without a store. init and onActivityResult do nothing,
 * getPriceDisplay only formats the catalogue data, and pay reports failure straight back to the
 * delegate.
 */
package com.cynovik.guide.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

import org.apache.commons.lang3.StringUtils;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * The provider of the "nopay" flavour, which has no payment store: it shows the catalogue's price
 * of a guide, and every purchase fails unpaid. It stores no receipt, so a paid guide stays unbought.
 */
public class NopayPaymentProvider implements IPaymentProvider {

    @Override
    public void init(Context context) {
        // No store to connect to.
    }

    /**
     * The catalogue price in the currency's format, e.g. "4.99" and "EUR" give "€4.99"; an unknown
     * currency or a price that is no number gives "4.99 EUR". Null when the item has no price.
     */
    @Override
    public String getPriceDisplay(LfyCatalogItem item) {
        String price = item.getPrice();
        String currency = item.getCurrency();
        // A null, empty or whitespace price shows no price.
        if (StringUtils.isBlank(price)) {
            return null;
        }
        try {
            // Formatted in the default locale, which LocaleManager.setLocale sets to the app
            // language.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            // An unknown currency code throws IllegalArgumentException and a null one throws
            // NullPointerException. A non-numeric price throws NumberFormatException, which is
            // itself an IllegalArgumentException, so all three cases reach the fallback.
            format.setCurrency(Currency.getInstance(currency));
            return format.format(Double.parseDouble(price));
        } catch (IllegalArgumentException | NullPointerException e) {
            // A blank currency leaves the bare price, e.g. "4.99".
            return StringUtils.isBlank(currency) ? price : price + " " + currency;
        }
    }

    @Override
    public void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate) {
        // Fails synchronously, inside this call, passing the item's store product id.
        delegate.onPaymentFailed(item.getStoreProductId(), "no payment store in this build");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pay() starts no activity, so no result belongs to this provider.
    }
}
