package com.company.product.api.plugin.features.nas.model;

import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;

/**
 * A file-level recovery session on a NAS share backup.
 */
public interface NasFlrSession extends Session<FlrOpenRequest, FlrOpenResult, ListRequest, FlrListResult, FlrSearchRequest,
		FlrSearchResult, DownloadRequest> {
}
