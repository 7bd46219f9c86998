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
	private String hostName;
	private CONNECTION_TYPE connectionType;
	private String path;
	private String username;
	private String password;
	private String advancedMountOptions;
	private COMMAND command;

	public enum COMMAND {
		CHECK_FOLDER, CHECK_ITEM_ACCESS, GET_SHARE_INFO
	}

	public enum CONNECTION_TYPE {
		CIFS, NFS
	}
}
