package com.company.product.api.plugin.misc;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Credential {
	private TransporterHostProxyInfo transporterHostProxyInfo;
	private String username;
	private String password;
	private String privateKey;
	private Object hosts;
	private List<String> ipAddresses;

	public Credential() {
	}

	public Credential(List<String> ipAddresses, String username, String password) {
		this.ipAddresses = ipAddresses;
		this.username = username;
		this.password = password;
	}

	public Credential(List<String> ipAddresses, String username, String privateKey, String password) {
		this.ipAddresses = ipAddresses;
		this.username = username;
		this.privateKey = privateKey;
		this.password = password;
	}
}
