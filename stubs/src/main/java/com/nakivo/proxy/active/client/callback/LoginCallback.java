// Stand-in for the maker's own Direct Connect proxy library (com.nakivo.proxy), which no package registry serves.
package com.nakivo.proxy.active.client.callback;

import com.nakivo.proxy.active.client.ActiveProxyClient;

/**
 * Told of each transporter that logs in to the active proxy.
 */
@FunctionalInterface
public interface LoginCallback {

    void onLogin(ActiveProxyClient client);
}
