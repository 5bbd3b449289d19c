/*
 * On any broadcast it receives, asks the shared CatalogManager to check for a catalog update; the
 * intent's action and extras are ignored.
 */
package com.cynovik.museum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynovik.guide.manager.CatalogManager;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CatalogManager.getInstance().checkCatalogUpdate();
    }
}
