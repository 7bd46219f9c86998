package com.company.product.api.plugin.plugins.nutanix.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NutanixTransporterHostInfo extends TransporterHostInfo {
	private String pluginIdentifier;
	private NutanixHypervisorHostInfo hostInfo;
	private Lock lock;

	public NutanixTransporterHostInfo(String name, String pluginIdentifier, NutanixHypervisorHostInfo hostInfo, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Lock lock, Boolean proxyTransporter, String publicIP, Integer publicPort, String uuid, boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
		setName(name);
		this.pluginIdentifier = pluginIdentifier;
		this.hostInfo = hostInfo;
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
