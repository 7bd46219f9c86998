package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectFileLevelInfoRequest {
	private boolean aix;
	private String targetFolder;
	private Long physicalDiscoveryItemId;
	private String volumeName;
	private COMMAND command;
	private OS_TYPE osType;

	public enum COMMAND {
		CHECK_FOLDER, GET_MOUNTED_ON, LIST_FOLDER
	}

	/**
	 * The operating system of the machine; the names match those of the physical discovery item
	 * types.
	 */
	public enum OS_TYPE {
		WINDOWS, LINUX, AIX
	}
}
