package com.company.product.api.plugin.features.itemrestore.model;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A session that browses the items of a backup and recovers them: it opens the backup, lists and
 * searches its items and downloads them, until it is closed.
 *
 * @param <OQ> open request
 * @param <OR> open result
 * @param <LQ> list request
 * @param <LR> list result
 * @param <SQ> search request
 * @param <SR> search result
 * @param <DQ> download request
 */
public interface Session<OQ extends Request, OR extends Result, LQ extends Request, LR extends Result, SQ extends Request, SR extends Result, DQ extends DownloadRequest> {

	OR open(OQ request) throws GenericException;

	LR list(LQ request) throws GenericException;

	SR search(SQ request) throws GenericException;

	void download(DQ request) throws GenericException;

	void close();
}
