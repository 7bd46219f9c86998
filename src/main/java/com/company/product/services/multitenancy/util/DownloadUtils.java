/*
 * Picks where a file download is written, based on the request held in the current CallContext
 * metadata. When that request is a RemoteCall, the bytes go to a local file named by
 * createFileName. Otherwise the servlet response is prepared with the same kind of name, and its
 * output stream is wrapped. For remote calls, callers get the target from getOutputFile and pass
 * it into createOutputStream with the same naming arguments. For HTTP calls, getOutputFile returns
 * null, and createOutputStream never uses outputFile.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.web.WebUtils;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DownloadUtils {
	/**
	 * For a non-remote call, call metadata must be present with wrapped HTTP request and response
	 * objects, because the casts below and the getResponse call fail otherwise.
	 */
	public static OutputStream createOutputStream(File outputFile, String filename, int clockOffsetToUtc, String dateFormat, String archiveNameKey) throws IOException {
	    OutputStream os;
	    if(isRequestFromRemoteMsp()) {
	        os = new FileOutputStream(outputFile);
	    } else {
	        CallMetadata callMetadata = CallContext.getCallMetadata();
	        // Response headers are prepared before the stream is taken, so the download name is
	        // set before any bytes are written.
	        ExtDirectWebUtils.prepareFileResponse((WrappedHttpResponseImpl) callMetadata.getResponse(), (WrappedHttpRequestImpl) callMetadata.getRequest(),
	                createFileName(filename, clockOffsetToUtc, dateFormat, archiveNameKey), null);
	        // background task will have lost the security-context and even tho we request directly from the context, we
	        // use the wrapped servlet output stream to preserve the context for further calls
	        os = WebUtils.wrapResponseStreamToPreserveSecurityContext(((WrappedHttpResponseImpl)callMetadata.getResponse()).getOutputStream());
	    }
	    return os;
	}

	/**
	 * For a remote call this gives a relative File named by createFileName, so it resolves against
	 * the process working directory.
	 */
	public static File getOutputFile(@N String filename, int clockOffsetToUtc, String dateFormat, @N String archiveNameKey){
	    if(!isRequestFromRemoteMsp()) {
	        return null;
	    }
	    return new File(createFileName(filename, clockOffsetToUtc, dateFormat, archiveNameKey));
	}

	/**
	 * The cast is only reached when isRequestFromRemoteMsp has confirmed the request is a
	 * RemoteCall.
	 */
	public static String getRemoteTenantUuid(){
	    if(!isRequestFromRemoteMsp()) {
	        return null;
	    }
	    CallMetadata callMetadata = CallContext.getCallMetadata();
	    return ((RemoteCall) callMetadata.getRequest()).getTenantUuid();
	}

	public static boolean isRequestFromRemoteMsp(){
		CallMetadata callMetadata = CallContext.getCallMetadata();
		return callMetadata != null && callMetadata.getRequest() != null && callMetadata.getRequest() instanceof RemoteCall;
	}

	/**
	 * This is true only for a wrapped HTTP request whose http-proxy-info header is present and
	 * non-empty.
	 */
	public static boolean isRequestFromRemoteMspViaHttpProxy(){
		CallMetadata callMetadata = CallContext.getCallMetadata();
		if(callMetadata != null && callMetadata.getRequest() instanceof WrappedHttpRequestImpl){
			String proxyHeader = ((WrappedHttpRequestImpl)callMetadata.getRequest()).getHeader("http-proxy-info");
			return proxyHeader != null && !proxyHeader.isEmpty();
		}
		return false;
	}

	/**
	 * A null or empty filename is replaced by a name built from archiveNameKey, localized with the
	 * current date. A given filename is only passed through renderFilename with "-".
	 */
	private static String createFileName(@N String filename, int clockOffsetToUtc, String dateFormat, @N String archiveNameKey){
		String resultingFilename;
		if (!Objects.nonNull(filename) || filename.isEmpty()) {
			// The offset is in milliseconds: 3600000 gives a +01:00 zone, so the date reflects the
			// client's clock.
			DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clockOffsetToUtc);
			DateTime nowTz = new DateTime().withZone(clientZone);
			// A null dateFormat falls back to the locale's 12-hour timestamp format.
			String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone), ObjectUtils.firstNonNull(dateFormat, LocaleUtils.getTimestampFormat12()));
			resultingFilename = RenderingUtils.renderFilename(Lang.get(archiveNameKey, dateStr), "-");
		} else {
			resultingFilename = RenderingUtils.renderFilename(filename, "-");
		}
		return resultingFilename;
	}
}
