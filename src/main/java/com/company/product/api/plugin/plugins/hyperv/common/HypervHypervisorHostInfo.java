package com.company.product.api.plugin.plugins.hyperv.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.EndpointInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HypervHypervisorHostInfo extends EndpointInfo {
	private TransporterHostInfo proxyHostInfo;
	private String host;
	private Integer port;
	private String username;
	private String password;
}
