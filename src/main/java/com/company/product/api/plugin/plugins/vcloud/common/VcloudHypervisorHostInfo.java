package com.company.product.api.plugin.plugins.vcloud.common;

import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * The vCenter (or vCloud Director) that a vCloud plugin call connects to: name, host, port and
 * the credentials to sign in with. The name resolves on this side, not on the transporter.
 */
@Getter
@ToString(callSuper = true, exclude = "password")
public class VcloudHypervisorHostInfo extends HostInfo {
	private final String username;
	private final String password;

	public VcloudHypervisorHostInfo(String name, String host, Integer port, String username, String password) {
		super(name, host, port, false, null);
		this.username = username;
		this.password = password;
	}
}
