package com.company.product.api.plugin.plugins.vmware.job.common;

import com.company.product.api.plugin.plugins.vmware.common.Constants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TargetHostInfo {
	private String host;
	private String uuid;
	private String datacenterUuid;
	private Constants.TYPE type;
}
