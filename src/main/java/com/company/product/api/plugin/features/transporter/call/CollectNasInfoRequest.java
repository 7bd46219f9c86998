package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CollectNasInfoRequest {
	private String targetFolder;

	public enum COMMAND {
		CHECK_FOLDER, CHECK_ITEM_ACCESS, GET_SHARE_INFO
	}

	public enum CONNECTION_TYPE {
		CIFS, NFS
	}
}
