package com.company.product.api.plugin.plugins.vmware.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmwareHypervisorHostInfo {
	private String host;
	private Object port;
	private String username;
	private String password;
	private boolean freeEsx;
}
