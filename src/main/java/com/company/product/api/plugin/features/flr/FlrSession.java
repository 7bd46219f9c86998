package com.company.product.api.plugin.features.flr;

import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A file-level recovery session on a VM backup: it mounts the backup's disks, and can open the
 * application database found at a path as an object-level session.
 */
public interface FlrSession extends Session<FlrOpenRequest, FlrOpenResult, ListRequest, FlrListResult, FlrSearchRequest,
		FlrSearchResult, DownloadRequest> {

	OlrSession createOlrSession(FlrOpenApplicationSessionRequest request) throws GenericException;

	void exportToShare(FlrExportRequest request) throws GenericException;
}
