/*
 * Redeems an invitation code with the store server and turns the reply into catalog items. The
 * reply's code_type picks the path. Treasure hunt codes start a game on the fetched item. Test and
 * indoor tour codes fetch one item tagged with the code. Voucher codes build a list of tours,
 * fetch full details for the first one and add them all to the catalog. getItemDetail downloads an
 * item's zipped details, unpacks them under the test-guides folder and builds the item from
 * guide.json plus fields from the redeem reply. Any other status or code type ends in
 * InvalidInvitationCodeException.
 */
package com.cynovik.sdk.core;

import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class RedeemManager {

  static Single<? extends RedeemResult> redeemCode(final String code) {
    // the result of this numeric check is not used
    try {
      Integer.parseInt(code);
    } catch (NumberFormatException ignored) {}

    // The code is appended to the query without URL encoding, and the reply is turned into a
    // JSONObject before flatMap runs.
    return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/redeem_code?code=" + code))
        .compose(new RequestUtil.SingleResponseTransformer<>(RequestUtil.sJSONObjectTransformer))
        .flatMap((response)-> {
          // The status is compared without regard to case; a missing status_code or code_type key
          // throws JSONException and ends the Single with an error.
          if ("SUCCESS".equalsIgnoreCase(response.getString("status_code"))) {
            String codeType = response.getString("code_type");
            if ("treasure_hunt".equals(codeType)) {
              // The game id is used as the item id, and no test code is attached.
              final String gameId = response.getString("game_id");
              return getItemDetail(gameId, null, response)
                  .doOnSuccess(new Consumer<LfyCatalogItem>() {
                    @Override
                    public void accept(LfyCatalogItem item) throws Exception {
                      // The game instance is built from the same redeem reply and the original
                      // code.
                      GameInstance gameInstance = GameInstance.fromJson(code, response);
                      item.gameStarted(gameInstance, CatalogManager.getInstance(), true);
                    }
                  })
                  .map(item -> new RedeemResultSingleItem(code, item));
            } else if ("test_tour".equals(codeType) || "indoor_tour".equals(codeType)) {
              String itemId = response.getString("id");
              // Passing the code as the test code records on the item which code unlocked it.
              return getItemDetail(itemId, code, response)
                  .map(item -> new RedeemResultSingleItem(code, item));
            } else if ("voucher_tours".equals(codeType)) {
              JSONArray tours = response.getJSONArray("data");
              int size = tours.length();
              // An empty tour list is treated as an invalid code.
              if (size == 0) throw new InvalidInvitationCodeException(code);

              List<LfyCatalogItem> items = new ArrayList<>(size);
              for (int i = 0; i < size; i++) {
                items.add(new LfyCatalogItem(tours.getJSONObject(i), code, CatalogManager.getInstance()));
              }

              // Only the first tour gets full details; the rest keep the fields from their summary
              // entries.
              return getItemDetail(items.get(0).getId(), null, response)
                  .doOnSuccess(new Consumer<LfyCatalogItem>() {
                    @Override
                    public void accept(LfyCatalogItem item) throws Exception {
                      item.setVoucherCode(code);
                      // Replaces the summary entry at index 0 before addRedeemTours receives the
                      // list, because andThen subscribes only after this success callback.
                      items.set(0, item);
                    }
                  })
                  .toCompletable()
                  .andThen(CatalogManager.getInstance().addRedeemTours(items))
                  .toSingleDefault(new RedeemResultVoucher(code, items));
            }
          }

          // Reached for a non-success status and for any code type not handled above.
          throw new InvalidInvitationCodeException(code);
        })
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSuccess(new Consumer<RedeemResult>() {
          @Override
          public void accept(RedeemResult redeemResult) throws Exception {
            if (redeemResult instanceof RedeemResultSingleItem) {
              CatalogManager.getInstance().addNewItem(((RedeemResultSingleItem) redeemResult).item);
            }
          }
        });
  }

  static Single<LfyCatalogItem> getItemDetail(final String itemId,
                                               final String testCode,
                                               final JSONObject redeemRoot) {
    return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/get_item_details_info/?zip=true&id=" + itemId))
        .compose(new RequestUtil.SingleResponseTransformer<>(new Function<ResponseBody, File>() {
          @Override
          public File apply(ResponseBody body) throws Exception {
            File testGuidesRoot = new File(LfyResource.getFilesRootPath(), "test-guides").getCanonicalFile();
            File testGuideFolder = new File(LfyResource.getFilesRootPath(), "test-guides/" + itemId);
            // The item id is resolved to a canonical path. An id that lands outside the
            // test-guides folder, such as one containing "..", is rejected before anything is
            // deleted.
            if (!testGuideFolder.getCanonicalPath().startsWith(testGuidesRoot.getPath() + File.separator)) {
              throw new IOException("Invalid item id: " + itemId);
            }
            // Earlier contents are removed first so old files do not mix with the new archive.
            FileUtils.deleteQuietly(testGuideFolder);
            com.cynovik.sdk.core.util.FileUtils.unzipArchive(body.byteStream(), testGuideFolder);
            return testGuideFolder;
          }
        }))
        .map(new Function<File, LfyCatalogItem>() {
          @Override
          public LfyCatalogItem apply(File testGuideFolder) throws Exception {
            // guide.json is read with the platform's default charset.
            JSONObject detailJson = new JSONObject(FileUtils.readFileToString(new File(testGuideFolder, "guide.json"), Charset.defaultCharset()));
            LfyCatalogItem item = new LfyCatalogItem(detailJson, null, CatalogManager.getInstance());
            item.setTestCode(testCode);

            JSONObject redeem = redeemRoot;
            // The offline flag is changed only when the redeem reply has that key; otherwise the
            // value from guide.json stays.
            if (redeem.has("offline")) {
              item.setOffline(redeem.getBoolean("offline"));
            }

            // Game info comes from the redeem reply, not from guide.json.
            item.initGameInfo(redeem, CatalogManager.getInstance());

            return item;
          }
        });
  }
}
