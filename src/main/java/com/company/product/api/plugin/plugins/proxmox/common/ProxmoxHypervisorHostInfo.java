package com.company.product.api.plugin.plugins.proxmox.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxHypervisorHostInfo {
	private String apiToken;
	private String sshUsername;
	private char[] privateKey;
	private String sshKeyPassphrase;
	private String sshPassword;
	private TransporterHostInfo transporterHostInfo;
	private Object proxyHostInfo;
	private String host;
	private Object port;
	private String username;
	private String password;
	private String value;
	private String value1;
	private Integer integer;
	private Integer integer3;
	private String value4;
	private String value5;
	private Object value6;
	private String value7;
	private String value8;

	public ProxmoxHypervisorHostInfo() {
	}

	public ProxmoxHypervisorHostInfo(String value, String value1, Integer integer, Integer integer3, String value4, String value5, Object value6, String value7, String value8) {
		this.value = value;
		this.value1 = value1;
		this.integer = integer;
		this.integer3 = integer3;
		this.value4 = value4;
		this.value5 = value5;
		this.value6 = value6;
		this.value7 = value7;
		this.value8 = value8;
	}
}
