package com.company.product.api.plugin.plugins.nutanix.common;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NutanixHypervisorHostInfo {
	private String host;
	private Integer port;
	private String username;
	private String password;
}
