package com.company.product.api.plugin.plugins.vmware.job.replication;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmReplicationMappingInfo {
	private String datastoreUuid;
}
