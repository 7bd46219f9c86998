package com.company.product.api.plugin.plugins.vcloud.job.common;

import com.company.product.api.plugin.plugins.vcloud.common.Constants;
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
	private Constants.TYPE pluginType;
	private String resourcePoolMorId;

	public TargetHostInfo(String name, String host, Integer port, String username, String password, Constants.TYPE pluginType, String resourcePoolMorId) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.pluginType = pluginType;
		this.resourcePoolMorId = resourcePoolMorId;
	}
}
