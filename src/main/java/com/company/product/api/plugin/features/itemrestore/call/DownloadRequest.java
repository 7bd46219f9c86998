package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public abstract class DownloadRequest extends Request {
	private String path;
	private boolean rawMode;

	public enum OUTPUT_TYPE {
		FILE_RAW, FILE_ZIP
	}
}
