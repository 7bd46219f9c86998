package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectNasInfoRequest {
	private String targetFolder;

	public enum COMMAND {
		CHECK_FOLDER, CHECK_ITEM_ACCESS, GET_SHARE_INFO
	}

	public enum CONNECTION_TYPE {
		CIFS, NFS
	}
}
