// Stand-in for the maker's own Direct Connect proxy library (com.nakivo.proxy), which no package registry serves.
package com.nakivo.proxy.active.client.callback;

public interface LoginCallback {
}
