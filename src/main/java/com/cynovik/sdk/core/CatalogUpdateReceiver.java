/*
 * Reacts to a broadcast by initialising the catalog manager with the application context and then
 * asking it to check for an update.
 */
package com.cynovik.sdk.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CatalogUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // initManager runs on every broadcast, before checkUpdate, so the manager has the
        // application context even if nothing else set it up first.
        CatalogManager.getInstance().initManager(((Application) context.getApplicationContext()));
        CatalogManager.getInstance().checkUpdate();
    }
}
