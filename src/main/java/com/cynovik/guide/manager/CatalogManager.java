/*
 * Wraps the SDK catalog manager in a singleton and tracks, for each catalog item, whether its game
 * should start automatically. initManager must run first; before that, the other calls do nothing
 * or return false.
 */
package com.cynovik.guide.manager;

import com.cynovik.guide.BuildConfig;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogManager {
  private static CatalogManager sInstance = new CatalogManager();
  private LfyMaster.LfyCatalogManager mCatalogManager;
  /**
   * Keyed by item id. The first decision for an id sticks until gameStartedOrLocked sets it to
   * false.
   */
  private Map<String, Boolean> mShouldStartGames = new HashMap<>();

  private CatalogManager() {}

  public static CatalogManager getInstance() {
    return sInstance;
  }

  public void initManager() {
    if (mCatalogManager == null) {
      mCatalogManager = LfyMaster.getInstance().getCatalogManager();
      mCatalogManager.setAutoDownload(BuildConfig.AUTO_DOWNLOAD);
    }
  }

  public boolean isCatalogInitialized() {
    return mCatalogManager != null && mCatalogManager.isInitialized();
  }

  public void checkCatalogUpdate() {
    if (mCatalogManager != null) {
      mCatalogManager.checkUpdate();
    }
  }

  public boolean shouldStartGame(LfyCatalogItem p) {
    // Computed once per id. It is true only for game items whose game info is null or not
    // justJoined.
    if (!mShouldStartGames.containsKey(p.getId())) {
      mShouldStartGames.put(p.getId(), p.isGame() && (p.getGameInfo() == null
          || !p.getGameInfo().justJoined));
    }
    return mShouldStartGames.get(p.getId());
  }

  public void gameStartedOrLocked(LfyCatalogItem p) {
    // Puts false whether or not the id was seen before, so later shouldStartGame calls return
    // false.
    mShouldStartGames.put(p.getId(), false);
  }

  public void clearGameInvitations() {
    // Returns early before initManager runs, or when the catalog has no item list yet.
    List<LfyCatalogItem> catalogItems = mCatalogManager != null ? mCatalogManager.getCatalogItems() : null;
    if (catalogItems == null) {
      return;
    }
    for (LfyCatalogItem p : catalogItems) {
      p.gameFinished();
    }
  }
}
