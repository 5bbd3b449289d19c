// Stand-in for WsManager's status listener (com.rabtman.wsmanager, not served here): only the
// text-message callback, which the app overrides.
package com.rabtman.wsmanager.listener;

public abstract class WsStatusListener {

    public void onMessage(String text) {
    }
}
