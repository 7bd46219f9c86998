package com.company.product.api.plugin.plugins.vmware.common;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmwareHypervisorHostInfo {
	private String host;
	private Integer port;
	private String username;
	private String password;
	private boolean freeEsx;
}
