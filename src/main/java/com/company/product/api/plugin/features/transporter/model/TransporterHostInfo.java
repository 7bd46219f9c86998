package com.company.product.api.plugin.features.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.EndpointInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How a plugin reaches a transporter: its address and ports, its identity (key and certificate
 * fingerprint), the credentials of the machine it runs on when the plugin must log in to it, and
 * the transporter it is reached through, if any.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = {"password", "privateKey", "keyPassword", "key", "fingerprint"})
public class TransporterHostInfo extends EndpointInfo {
	private String name;
	private String host;
	private Integer port;
	private Integer dataPortRangeStart;
	private Integer dataPortRangeEnd;
	private Integer loadFactor;
	private String username;
	private String password;
	private char[] privateKey;
	private String keyPassword;
	private TransporterConstants.LOGGING_LEVEL loggingLevel;
	private byte[] key;
	private byte[] fingerprint;
	private boolean proxyTransporter;
	private String publicIP;
	private Integer publicPort;
	private String uuid;
	private boolean activeDirectConnect;
	private Integer internalPort;
	private String internalIp;
	private String routerIp;
	private boolean supportsBottleneckDetection;
	private boolean supportJavaTransporter;
	private boolean linuxTransporter;
	private String workstationDetectionSkipIndicators;
	/** The transporter that this one is reached through; null when it is reached directly. */
	private TransporterHostProxyInfo transporterHostProxyInfo;

	protected TransporterHostInfo() {
	}

	public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd,
			Integer loadFactor, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint,
			Boolean proxyTransporter, String publicIP, Integer publicPort, String uuid, boolean activeDirectConnect,
			Integer internalPort, boolean supportsBottleneckDetection) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.dataPortRangeStart = dataPortRangeStart;
		this.dataPortRangeEnd = dataPortRangeEnd;
		this.loadFactor = loadFactor;
		this.loggingLevel = loggingLevel;
		this.key = key;
		this.fingerprint = fingerprint;
		this.proxyTransporter = Boolean.TRUE.equals(proxyTransporter);
		this.publicIP = publicIP;
		this.publicPort = publicPort;
		this.uuid = uuid;
		this.activeDirectConnect = activeDirectConnect;
		this.internalPort = internalPort;
		this.supportsBottleneckDetection = supportsBottleneckDetection;
	}

	/**
	 * A transporter on a machine that the plugin logs in to with a password.
	 */
	public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd,
			Integer loadFactor, String username, String password, TransporterConstants.LOGGING_LEVEL loggingLevel,
			byte[] key, byte[] fingerprint, TransporterHostProxyInfo transporterHostProxyInfo, Boolean proxyTransporter,
			String publicIP, Integer publicPort, String uuid, boolean activeDirectConnect, Integer internalPort,
			boolean supportsBottleneckDetection) {
		this(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint,
				proxyTransporter, publicIP, publicPort, uuid, activeDirectConnect, internalPort, supportsBottleneckDetection);
		this.username = username;
		this.password = password;
		this.transporterHostProxyInfo = transporterHostProxyInfo;
	}

	/**
	 * A transporter on a machine that the plugin logs in to with a private key.
	 */
	public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd,
			Integer loadFactor, String username, char[] privateKey, String keyPassword,
			TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint,
			TransporterHostProxyInfo transporterHostProxyInfo, Boolean proxyTransporter, String publicIP, Integer publicPort,
			String uuid, boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
		this(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint,
				proxyTransporter, publicIP, publicPort, uuid, activeDirectConnect, internalPort, supportsBottleneckDetection);
		this.username = username;
		this.privateKey = privateKey;
		this.keyPassword = keyPassword;
		this.transporterHostProxyInfo = transporterHostProxyInfo;
	}

	/**
	 * True when the plugin cannot connect to the transporter and waits for it to connect back
	 * through the public address.
	 */
	public boolean isPassiveDirectConnect() {
		return !activeDirectConnect && publicIP != null;
	}
}
