package com.company.product.api.plugin.plugins.vmware.job.backup;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmMetadata {
	private String vcenterInstanceUuid;
	private List<VmMetadata.TagInfo> tagInfoList;
	private String clusterMorId;
	private String resourcePoolMorId;
	private String hostUuid;
	private String hostMorId;
	private String vmFolderMorId;

	public enum NetworkInfo {
		
	}

	public static class DatastoreInfo {
	}

	public static class TagInfo {
	}
}
