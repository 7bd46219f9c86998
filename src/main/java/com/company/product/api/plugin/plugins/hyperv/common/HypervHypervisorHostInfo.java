package com.company.product.api.plugin.plugins.hyperv.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HypervHypervisorHostInfo {
	private Object proxyHostInfo;
	private String host;
	private Object port;
	private String username;
	private String password;
}
