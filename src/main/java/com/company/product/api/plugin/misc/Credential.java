package com.company.product.api.plugin.misc;

import java.util.List;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * How to log in to a machine: its addresses, the user name, and a password or a private key (with
 * its pass phrase in the password). A machine reached through a transporter names that proxy.
 */
@Getter
@Setter
@ToString(exclude = {"password", "privateKey", "certificate", "certificatePassword"})
public class Credential {
	private List<String> hosts;
	private String username;
	private String password;
	private char[] privateKey;
	private TransporterHostProxyInfo transporterHostProxyInfo;
	/** A client certificate to log in with, and its password. */
	private byte[] certificate;
	private String certificatePassword;

	public Credential(List<String> hosts, String username, String password) {
		this.hosts = hosts;
		this.username = username;
		this.password = password;
	}

	public Credential(List<String> hosts, String username, String privateKey, String password) {
		this(hosts, username, privateKey == null ? null : privateKey.toCharArray(), password, (TransporterHostProxyInfo) null);
	}

	public Credential(List<String> hosts, String username, String password, byte[] certificate, String certificatePassword) {
		this(hosts, username, password);
		this.certificate = certificate;
		this.certificatePassword = certificatePassword;
	}

	public Credential(List<String> hosts, String username, char[] privateKey, String password, byte[] certificate,
			String certificatePassword) {
		this(hosts, username, privateKey, password, (TransporterHostProxyInfo) null);
		this.certificate = certificate;
		this.certificatePassword = certificatePassword;
	}

	public Credential(List<String> hosts, String username, char[] privateKey, String password,
			TransporterHostProxyInfo transporterHostProxyInfo) {
		this.hosts = hosts;
		this.username = username;
		this.privateKey = privateKey;
		this.password = password;
		this.transporterHostProxyInfo = transporterHostProxyInfo;
	}
}
