package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;

public class OlrDownloadRequest extends DownloadRequest {

	public enum ENCODING {
		
	}

	public static class DownloadOption {
	}
}
