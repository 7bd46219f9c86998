package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The transporter that a plugin goes through to reach a machine it cannot reach directly: its
 * address and ports, and its identity (key and certificate fingerprint).
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = {"key", "fingerprint"})
public class TransporterHostProxyInfo {
	private String proxyHost;
	private Integer proxyPort;
	private byte[] key;
	private byte[] fingerprint;
	private String uuid;
	private boolean activeDirectConnect;
	private Integer internalPort;
	private boolean supportsBottleneckDetection;

	public TransporterHostProxyInfo() {
	}

	public TransporterHostProxyInfo(String proxyHost, Integer proxyPort, byte[] key, byte[] fingerprint, String uuid,
			boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.key = key;
		this.fingerprint = fingerprint;
		this.uuid = uuid;
		this.activeDirectConnect = activeDirectConnect;
		this.internalPort = internalPort;
		this.supportsBottleneckDetection = supportsBottleneckDetection;
	}
}
