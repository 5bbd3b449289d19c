/*
 * Tracks which catalog guides count as bought and passes purchases on to a payment provider that
 * is plugged in. Receipts are kept per store product id in a private preferences file.
 * paymentSuccess and initProducts write to it, and isGuideBought and getReceiptForProduct read it.
 * initProducts makes a blocking request for the products open to the current user, records free
 * products and server transactions as receipts, sets the free flag on matching catalog items and
 * returns the raw reply together with price data per product. setPaymentProvider must be called
 * once before pay, onActivityResult or getPriceDisplay.
 */
package com.cynovik.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

import io.reactivex.internal.functions.ObjectHelper;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager implements LfyMaster.LfyPaymentManager {
  private static final String TAG = "PaymentManager";
  private static final String TOUR_BOUGHT_PREF = "TourBought";
  /**
   * Filled in order with the server path, the user id, the app id (as catalog_name) and the store
   * name; none of them is URL-encoded.
   */
  private static final String URL_PRODUCTS_AVAILABLE =
          "%s/downloader/products_available/?google_id=%s&catalog_name=%s&store_name=%s";
  /**
   * Stored as the receipt of zero-priced products, so they pass the receipt check in
   * isGuideBought.
   */
  private static final String FREE_TOUR_TRANSACTION = "FREE";
  private IPaymentProvider mPaymentProvider;
  private Context mApp;
  /**
   * Maps a store product id to its receipt string.
   */
  private SharedPreferences mGuideBoughtPref;

  private String mStoreName;
  private boolean mDebugMode = false;

  PaymentManager(Context context){
    mApp = context.getApplicationContext();
    mGuideBoughtPref = mApp.getSharedPreferences(TOUR_BOUGHT_PREF, Context.MODE_PRIVATE);
  }

  @Override
  public void setPaymentProvider(IPaymentProvider provider, String storeName) {
    // The provider can be set only once; a second call throws and keeps the first provider and
    // store name.
    if (mPaymentProvider != null){
      throw new IllegalStateException("Payment provider has already been initialized");
    }

    mStoreName = storeName;
    mPaymentProvider = provider;
    mPaymentProvider.init(mApp);
  }

  @Override
  public void setDebugMode(boolean debugMode) {
    mDebugMode = debugMode;
  }

  @Override
  public void setCouponId(String couponId) {
    PreferenceManager.getDefaultSharedPreferences(mApp)
            .edit()
            .putString("coupon_id", couponId)
            .apply();
  }

  @Override
  public String getStoreName() {
    return mStoreName;
  }

  @Override
  public String getPriceDisplay(LfyCatalogItem catalogItem) {
    // There is no null check, so calling this before setPaymentProvider throws a
    // NullPointerException.
    return mPaymentProvider.getPriceDisplay(catalogItem);
  }

  @Override
  public void pay(Activity activity, LfyCatalogItem catalogItem, IPaymentResultDelegate paymentDelegate){
    ObjectHelper.requireNonNull(mPaymentProvider, "require payment provider to pay");
    mPaymentProvider.pay(activity, catalogItem, paymentDelegate);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
    ObjectHelper.requireNonNull(mPaymentProvider, "require payment provider for onActivityResult");
    mPaymentProvider.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean isGuideBought(LfyCatalogItem guide){
    // In debug mode the free flag is ignored, so a free guide with no stored receipt counts as
    // bought normally but not in debug mode.
    return (!mDebugMode && guide.isFree()) || StringUtils.isNotBlank(getReceiptForProduct(guide));
  }

  @Override
  public String getReceiptForProduct(LfyCatalogItem guide){
    // A null guide gives null, which the caller's isNotBlank treats as not bought.
    return guide != null ? getReceiptForProduct(guide.getStoreProductId()) : null;
  }

  public String getReceiptForProduct(String googleProductId){
    return mGuideBoughtPref.getString(googleProductId, null);
  }

  public void paymentSuccess(String googleProductId, String receipt) {
    // Overwrites any earlier receipt for the same product.
    mGuideBoughtPref.edit().putString(googleProductId, receipt).apply();
  }

  @Nullable
  public String freeCouponId(){
    String couponId = PreferenceManager.getDefaultSharedPreferences(mApp).getString("coupon_id", "");
    // An empty stored value, which is also the default, is returned as null.
    return !StringUtils.isNotEmpty(couponId) ? null : couponId;
  }

  @Nullable
  public Pair<JSONObject, HashMap<String, TourProduct>> initProducts() throws JSONException {
    LfyMaster lfy = LfyMaster.getInstance();
    String googleId = lfy.getUserId();
    String path = String.format(URL_PRODUCTS_AVAILABLE, lfy.getServerPath(),
            googleId,
            lfy.getAppId(),
            mStoreName);

    OkHttpClient client = lfy.getOkHttpClient();

    Response response;
    try {
      response = client.newCall(new Request.Builder().get().url(path).build())
              .execute();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    // Integer division keeps only the status class: 204/100 is 2 and passes, while 404/100 is 4
    // and returns null.
    if (response.code()/100 != 2) {
      return null;
    }

    JSONObject result = null;
    ResponseBody body = response.body();
    if (body != null) {
      try {
        result = new JSONObject(body.string());
      } catch (IllegalStateException e) {
        e.printStackTrace();
        return null;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      } finally {
        // The body is closed whether or not reading succeeded; a JSONException from malformed text
        // still reaches the caller after the close.
        body.close();
      }

      // Edits are collected and applied only after every product parses, so a failure part-way
      // through writes no receipts.
      final SharedPreferences.Editor editor = mGuideBoughtPref.edit();
      // A reply without a products array throws JSONException to the caller.
      JSONArray products = result.getJSONArray("products");
      HashMap<String, TourProduct> productsPrice = new HashMap<>();

      try {
        for (int i = 0, size = products.length(); i < size; i++) {
          JSONObject product = (JSONObject) products.get(i);
          String currencyCode = product.optString("currency");
          String price = product.optString("price");
          if (mDebugMode) {
            // The fixed nonzero price means no product is treated as free in debug mode.
            price = "0.10";
            currencyCode = "USD";
          }
          String productId = product.optString("product_id");
          if (!StringUtils.isEmpty(productId)) {
            String receipt = product.optString("transaction");
            // An empty or non-numeric price throws NumberFormatException; the catch below then
            // returns null.
            float fprice = Float.parseFloat(price);
            boolean isFree = false;
            // For example, "0.00" parses to 0, so the product gets the FREE receipt and its
            // catalog item is marked free.
            if (fprice == 0){
              editor.putString(productId, FREE_TOUR_TRANSACTION);
              isFree = true;
            }
            Log.d(TAG, "adding product: " + productId + ", currency: " + currencyCode + ", price: " + price + ", transaction: " + receipt);
            productsPrice.put(productId, new TourProduct(currencyCode, price, receipt));

            // also init guides isFree (used to rule whether the guide is bought)
            LfyCatalogItem catalogItem = LfyMaster.getInstance().getCatalogManager().findGuideByStoreId(productId);
            if (catalogItem != null){
              catalogItem.setIsFree(isFree);
            }

            // A server transaction is written after FREE for the same key, so it replaces that
            // value in the pending edit.
            if (StringUtils.isNotBlank(receipt)) {
              editor.putString(productId, receipt);
            }
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "init product error", e);
        Log.e(TAG, products.toString());
        return null;
      }

      editor.apply();
      return new Pair<>(result, productsPrice);
    }

    return null;
  }

  /**
   * Holds the currency and price strings as received, or the debug overrides, along with the
   * server transaction.
   */
  public static class TourProduct {
    public String mCurrency;
    public String mPrice;
    public String mReceipt;

    public TourProduct(String currency, String price, String receipt) {
      mCurrency = currency;
      mPrice = price;
      mReceipt = receipt;
    }
  }
}
