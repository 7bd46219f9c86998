package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.services.recovery.call.DownloadRequest.ENCODING;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DownloadRequest {
	private String sessionUuid;
	private List<String> paths;
	private Integer clientTimeOffsetToUtc;
	private INVENTORY_VIEW_TYPE viewType;
	private String fileName;
	private ENCODING encoding;
	private boolean pack;
	private List<Object> pathObjects;
	private Object options;

	public enum OUTPUT_TYPE {
		FILE_RAW, FILE_ZIP
	}
}
