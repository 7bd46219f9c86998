package com.company.product.api.plugin.plugins.physical.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTransporterHostInfo extends TransporterHostInfo {
	private Integer sshPort;
	private char[] chars;

	public PhysicalTransporterHostInfo() {
	}

	public PhysicalTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor, String username, String password, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Integer sshPort, Boolean proxyTransporter, String publicIP, Integer publicPort, String uuid, boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
		setName(name);
		setHost(host);
		setPort(port);
		setDataPortRangeStart(dataPortRangeStart);
		setDataPortRangeEnd(dataPortRangeEnd);
		setLoadFactor(loadFactor);
		setUsername(username);
		setPassword(password);
		setLoggingLevel(loggingLevel);
		setKey(key);
		setFingerprint(fingerprint);
		this.sshPort = sshPort;
		setProxyTransporter(Boolean.TRUE.equals(proxyTransporter));
		setPublicIP(publicIP);
		setPublicPort(publicPort);
		setUuid(uuid);
		setActiveDirectConnect(activeDirectConnect);
		setInternalPort(internalPort);
		setSupportsBottleneckDetection(supportsBottleneckDetection);
	}

	public PhysicalTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor, String username, char[] chars, String keyPassword, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Integer sshPort, Boolean proxyTransporter, String publicIP, Integer publicPort, String uuid, boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
		setName(name);
		setHost(host);
		setPort(port);
		setDataPortRangeStart(dataPortRangeStart);
		setDataPortRangeEnd(dataPortRangeEnd);
		setLoadFactor(loadFactor);
		setUsername(username);
		this.chars = chars;
		setKeyPassword(keyPassword);
		setLoggingLevel(loggingLevel);
		setKey(key);
		setFingerprint(fingerprint);
		this.sshPort = sshPort;
		setProxyTransporter(Boolean.TRUE.equals(proxyTransporter));
		setPublicIP(publicIP);
		setPublicPort(publicPort);
		setUuid(uuid);
		setActiveDirectConnect(activeDirectConnect);
		setInternalPort(internalPort);
		setSupportsBottleneckDetection(supportsBottleneckDetection);
	}
}
