package com.company.product.api.plugin.plugins.vcloud.job.common;

import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TargetHostInfo {
	private String shortHostName;
	private String value;
	private Integer port;
	private String username;
	private String password;
	private Constants.TYPE pluginType;
	private String resourcePoolMorId;

	public TargetHostInfo(String shortHostName, String value, Integer port, String username, String password, Constants.TYPE pluginType, String resourcePoolMorId) {
		this.shortHostName = shortHostName;
		this.value = value;
		this.port = port;
		this.username = username;
		this.password = password;
		this.pluginType = pluginType;
		this.resourcePoolMorId = resourcePoolMorId;
	}
}
