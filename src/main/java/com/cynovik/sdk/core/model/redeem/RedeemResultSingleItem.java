/*
 * Pairs a redeemed code with the single catalog item it yields, built from plist or JSON tour data
 * or passed in ready-made.
 */
package com.cynovik.sdk.core.model.redeem;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.CatalogManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import org.json.JSONObject;

public class RedeemResultSingleItem extends RedeemResult {
    public final LfyCatalogItem item;

    /**
     * Builds the item from plist data. The code is handed to the item only when oneTimeUse is true
     * and is null otherwise. The catalog manager comes from the shared LfyMaster instance.
     */
    public RedeemResultSingleItem(String code, PListDict tour, boolean oneTimeUse) {
        this(code, new LfyCatalogItem(tour, oneTimeUse ? code : null,
                (CatalogManager) LfyMaster.getInstance().getCatalogManager()));
    }

    /**
     * Works like the plist variant, but builds the item from a JSON tour object.
     */
    public RedeemResultSingleItem(String code, JSONObject tour, boolean oneTimeUse) {
        this(code, new LfyCatalogItem(tour, oneTimeUse ? code : null,
                (CatalogManager) LfyMaster.getInstance().getCatalogManager()));
    }

    public RedeemResultSingleItem(String code, LfyCatalogItem item) {
        super(code);
        this.item = item;
    }
}
