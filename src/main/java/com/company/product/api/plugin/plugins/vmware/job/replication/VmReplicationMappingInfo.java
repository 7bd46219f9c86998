package com.company.product.api.plugin.plugins.vmware.job.replication;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationMappingInfo {
	private String datastoreUuid;
}
