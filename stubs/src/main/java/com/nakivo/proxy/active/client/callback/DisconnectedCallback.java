// Stand-in for the maker's own Direct Connect proxy library (com.nakivo.proxy), which no package registry serves.
package com.nakivo.proxy.active.client.callback;

import com.nakivo.proxy.active.client.ActiveProxyClient;

/**
 * Told of each logged-in transporter whose connection to the active proxy ended.
 */
@FunctionalInterface
public interface DisconnectedCallback {

    void onDisconnected(ActiveProxyClient client);
}
