package com.company.product.api.plugin.plugins.vme.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeTransporterHostInfo extends TransporterHostInfo {
	private Lock lock;

	public VmeTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Lock lock, Boolean proxyTransporter, String publicIP, Integer publicPort, String uuid, boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
		setName(name);
		setHost(host);
		setPort(port);
		setDataPortRangeStart(dataPortRangeStart);
		setDataPortRangeEnd(dataPortRangeEnd);
		setLoadFactor(loadFactor);
		setLoggingLevel(loggingLevel);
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
