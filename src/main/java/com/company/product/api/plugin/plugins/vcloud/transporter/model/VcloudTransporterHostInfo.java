package com.company.product.api.plugin.plugins.vcloud.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VcloudTransporterHostInfo extends TransporterHostInfo {
	private String pluginIdentifier;
	private HostInfo hostInfo;
	private Boolean flag;

	public VcloudTransporterHostInfo(String name, String pluginIdentifier, HostInfo hostInfo, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Boolean flag, String publicIP, Integer publicPort, String uuid, boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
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
		this.flag = flag;
		setPublicIP(publicIP);
		setPublicPort(publicPort);
		setUuid(uuid);
		setActiveDirectConnect(activeDirectConnect);
		setInternalPort(internalPort);
		setSupportsBottleneckDetection(supportsBottleneckDetection);
	}
}
