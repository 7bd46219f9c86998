package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostInfo {
	private String key;
	private String host;
	private Object port;
	private boolean proxyTransporter;
	private String uuid;
	private boolean passiveDirectConnect;
	private String publicIP;
	private String workstationDetectionSkipIndicators;
	private String routerIp;
	private Object fingerprint;
}
