package com.company.product.api.plugin.plugins.nutanix.common;

import com.company.product.api.plugin.misc.EndpointInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How the Nutanix plugin reaches a Prism cluster: its name, address, port and login.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "password")
public class NutanixHypervisorHostInfo extends EndpointInfo {
	private String name;
	private String host;
	private Integer port;
	private String username;
	private String password;

	public NutanixHypervisorHostInfo(String name, String host, Integer port, String username, String password) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
}
