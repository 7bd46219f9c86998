package com.company.product.api.plugin.features.itemrestore.call;

public abstract class DownloadRequest extends Request {

	public enum OUTPUT_TYPE {
		FILE_RAW, FILE_ZIP
	}
}
