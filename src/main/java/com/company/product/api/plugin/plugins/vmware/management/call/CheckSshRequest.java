package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckSshRequest {
	private String host;
	private Integer sshPort;
	private TransporterHostProxyInfo transporterHostProxyInfo;
	private String username;
	private String password;
}
