package com.company.product.api.plugin.plugins.nutanix.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NutanixHypervisorHostInfo {
	private String host;
	private Integer port;
	private String username;
	private String password;
}
