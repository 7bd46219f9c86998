package com.company.product.services.autoupdate.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Runs at once, or queued as a task when async; who started it is its initiator.
 */
public class StartDownloadInstallerRequest extends AsyncSupportedRequest {
}
