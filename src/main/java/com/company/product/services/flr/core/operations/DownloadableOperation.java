package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A recovery operation that downloads items of its session to the Director before it hands them
 * on.
 * <p>
 * Items of an application database are downloaded through the OLR session open on it; file system
 * items through the session itself.
 */
public interface DownloadableOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

	/**
	 * The download options of the application type, converted for the plugin.
	 */
	List<? extends OlrDownloadRequest.DownloadOption> convertOptions(FlrConstants.APP_TYPE type, Map<String, String> options);

	/**
	 * Builds the request that downloads the items at the given paths into the stream: an OLR request
	 * when an OLR session is given and the session supports OLR, a file level request otherwise. A
	 * zip output packs the items into one archive with the given comment; a raw output sends the
	 * item as it is.
	 */
	@SuppressWarnings("unchecked")
	default <D extends DownloadRequest> D newDownloadRequest(T sessionContext, OutputStream stream, String[] itemPaths,
			OlrSessionInfo olrSessionInfo, DownloadProgressListener listener, DownloadRequest.OUTPUT_TYPE outputType,
			String zipComment, OlrDownloadRequest.ENCODING encoding, Map<String, String> options, String requestId) {
		final DownloadRequest request;
		if (sessionContext.isOlrSupport() && Objects.nonNull(olrSessionInfo)) {
			request = new OlrDownloadRequest()
					.setRequestId(requestId)
					.setPaths(itemPaths)
					.setStream(stream)
					.setListener(listener)
					.setComment(zipComment)
					.setOutputType(outputType)
					.setEncoding(encoding)
					.setOptions(convertOptions(olrSessionInfo.getType(), options));
		} else {
			request = new FileLevelDownloadRequest()
					.setPaths(itemPaths)
					.setStream(stream)
					.setListener(listener)
					.setComment(zipComment);
		}
		request.setRawMode(DownloadRequest.OUTPUT_TYPE.FILE_RAW.equals(outputType));
		if (itemPaths != null && itemPaths.length == 1) {
			request.setPath(itemPaths[0]);
		}
		return (D) request;
	}

	/**
	 * Runs the download and returns once all data is written to the request's stream.
	 */
	@SuppressWarnings("unchecked")
	default <D extends DownloadRequest> void doDownload(T sessionContext, OlrSessionInfo olrSessionInfo, D request)
			throws GenericException, ItemRecoveryServiceException {
		if (request instanceof OlrDownloadRequest olrRequest && Objects.nonNull(olrSessionInfo) && olrSessionInfo.getSession() != null) {
			olrSessionInfo.getSession().download(olrRequest);
			return;
		}
		final Session session = sessionContext.getSession();
		if (Objects.isNull(session)) {
			throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session"));
		}
		session.download(request);
	}
}
