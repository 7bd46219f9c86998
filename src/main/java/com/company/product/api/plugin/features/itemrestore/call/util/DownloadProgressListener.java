package com.company.product.api.plugin.features.itemrestore.call.util;

/**
 * Told when a download has started sending data.
 */
@FunctionalInterface
public interface DownloadProgressListener {

	void downloadStarted();
}
