package com.company.product.api.plugin.features.olr.call;

public class OlrDownloadRequest {

	public enum ENCODING {
		
	}

	public static class DownloadOption {
	}
}
