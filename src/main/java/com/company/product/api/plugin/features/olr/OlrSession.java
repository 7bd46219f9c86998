package com.company.product.api.plugin.features.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.misc.GenericException;

/**
 * An object-level recovery session on an application's backup (mailboxes, databases, directory
 * objects, sites, drives and teams): its items are listed and searched by path.
 */
public interface OlrSession extends Session<OlrOpenRequest, OlrOpenResult, ListRequest, OlrListResult, ListRequest,
		OlrListResult, OlrDownloadRequest> {

	/**
	 * The details of one item of the session (an email with its body, a contact, a record...).
	 */
	OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException;
}
