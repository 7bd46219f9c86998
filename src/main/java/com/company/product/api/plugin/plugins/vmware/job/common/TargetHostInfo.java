package com.company.product.api.plugin.plugins.vmware.job.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TargetHostInfo {
	private String host;
	private String uuid;
	private String datacenterUuid;
	private Object type;
}
