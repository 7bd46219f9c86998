package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OlrDownloadRequest extends DownloadRequest {
	private String requestId;
	private String[] paths;
	private OutputStream stream;
	private DownloadProgressListener listener;
	private String comment;
	private DownloadRequest.OUTPUT_TYPE outputType;
	private ENCODING encoding;
	private List<? extends DownloadOption> options;

	public enum ENCODING {
		DEFAULT,
		UTF_8
	}

	public static class DownloadOption {
	}
}
