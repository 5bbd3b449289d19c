/*
 * Holds a redeemed voucher code and the list of catalog tours it unlocks, stored by reference.
 */
package com.cynovik.sdk.core.model.redeem;

import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.List;

public class RedeemResultVoucher extends RedeemResult {
    public final List<LfyCatalogItem> tours;

    public RedeemResultVoucher(String code, List<LfyCatalogItem> tours) {
        super(code);
        this.tours = tours;
    }
}
