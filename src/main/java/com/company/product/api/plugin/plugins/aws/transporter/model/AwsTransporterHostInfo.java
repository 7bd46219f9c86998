package com.company.product.api.plugin.plugins.aws.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.lock.Lock;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AwsTransporterHostInfo extends TransporterHostInfo {
	private String instanceId;
	private Credential credential;
	private Lock lock;
	private Integer sshPort;

	public AwsTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor, String instanceId, Credential credential, Lock lock, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Integer sshPort, boolean proxyTransporter, String publicIP, Integer publicPort, boolean supportsBottleneckDetection) {
		setName(name);
		setHost(host);
		setPort(port);
		setDataPortRangeStart(dataPortRangeStart);
		setDataPortRangeEnd(dataPortRangeEnd);
		setLoadFactor(loadFactor);
		this.instanceId = instanceId;
		this.credential = credential;
		this.lock = lock;
		setLoggingLevel(loggingLevel);
		setKey(key);
		setFingerprint(fingerprint);
		this.sshPort = sshPort;
		setProxyTransporter(proxyTransporter);
		setPublicIP(publicIP);
		setPublicPort(publicPort);
		setSupportsBottleneckDetection(supportsBottleneckDetection);
	}
}
