package com.company.product.api.plugin.plugins.proxmox.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxTransporterHostInfo extends TransporterHostInfo {
	private LOGGING_LEVEL lOGGING_LEVEL;
	private Lock lock;

	public ProxmoxTransporterHostInfo() {
	}

	public ProxmoxTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor, LOGGING_LEVEL lOGGING_LEVEL, byte[] key, byte[] fingerprint, Lock lock, Boolean proxyTransporter, String publicIP, Integer publicPort, String uuid, boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
		setName(name);
		setHost(host);
		setPort(port);
		setDataPortRangeStart(dataPortRangeStart);
		setDataPortRangeEnd(dataPortRangeEnd);
		setLoadFactor(loadFactor);
		this.lOGGING_LEVEL = lOGGING_LEVEL;
		setLoggingLevel(lOGGING_LEVEL);
		setKey(key);
		setFingerprint(fingerprint);
		this.lock = lock;
		setProxyTransporter(Boolean.TRUE.equals(proxyTransporter));
		setPublicIP(publicIP);
		setPublicPort(publicPort);
		setUuid(uuid);
		setActiveDirectConnect(activeDirectConnect);
		setInternalPort(internalPort);
		setSupportsBottleneckDetection(supportsBottleneckDetection);
	}
}
