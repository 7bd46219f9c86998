package com.company.product.api.plugin.misc;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A host that a transporter probes: its name, the address and port to reach, whether the
 * transporter resolves the name itself, and the transporter that does the probing.
 */
@Getter
@ToString
public class HostInfo {
	private final String name;
	private final String host;
	private final Integer port;
	private final boolean useRemoteHostnameResolution;
	private final TransporterHostInfo transporterHostInfo;
	/** True when the host is itself a proxy transporter. */
	@Setter
	@Accessors(chain = true)
	private Boolean proxyTransporter;

	public HostInfo(String name, String host, Integer port, boolean useRemoteHostnameResolution,
			TransporterHostInfo transporterHostInfo) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.useRemoteHostnameResolution = useRemoteHostnameResolution;
		this.transporterHostInfo = transporterHostInfo;
	}
}
