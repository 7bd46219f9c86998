package com.company.product.api.plugin.plugins.nutanix.job.common;

import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TargetHostInfo {
	private String name;
	private String host;
	private Integer port;
	private String username;
	private String password;
	private Constants.TYPE type;

	public TargetHostInfo(String name, String host, Integer port, String username, String password, Constants.TYPE type) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.type = type;
	}
}
