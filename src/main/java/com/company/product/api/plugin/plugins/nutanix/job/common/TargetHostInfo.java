package com.company.product.api.plugin.plugins.nutanix.job.common;

import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TargetHostInfo {
	private String host;
	private String value;
	private Integer port;
	private String username;
	private String password;
	private Constants.TYPE tYPE;

	public TargetHostInfo(String host, String value, Integer port, String username, String password, Constants.TYPE tYPE) {
		this.host = host;
		this.value = value;
		this.port = port;
		this.username = username;
		this.password = password;
		this.tYPE = tYPE;
	}
}
