package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectNasInfoRequest {
	private String targetFolder;
	private TransporterHostInfo transporterHostInfo;

	public enum COMMAND {
		CHECK_FOLDER, CHECK_ITEM_ACCESS, GET_SHARE_INFO
	}

	public enum CONNECTION_TYPE {
		CIFS, NFS
	}
}
