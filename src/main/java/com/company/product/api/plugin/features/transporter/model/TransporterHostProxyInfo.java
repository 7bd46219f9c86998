package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostProxyInfo {
	private String proxyHost;
	private Object proxyPort;
	private String key;
	private Object fingerprint;
	private String uuid;
	private boolean activeDirectConnect;
	private Object internalPort;
	private boolean supportsBottleneckDetection;
}
