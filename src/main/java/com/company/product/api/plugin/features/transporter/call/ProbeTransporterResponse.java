package com.company.product.api.plugin.features.transporter.call;

import java.security.cert.X509Certificate;

import com.company.product.api.plugin.features.transporter.TransporterConstants.TRANSPORTER_CONNECTION_ERROR;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a probed transporter reported about itself: its identity (uuid, certificate and its
 * fingerprint), version, the machine it runs on and what it can do. A transporter that could not
 * be reached reports the connection error only.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "certificate")
public class ProbeTransporterResponse {
	private String uuid;
	private boolean available;
	private String biosSerialNumber;
	private String biosUuid;
	private String version;
	private String fingerprint;
	private CapabilityInfo capabilityInfo;
	private X509Certificate certificate;
	private String responseDetails;
	private String javaTransporterVersion;
	private TRANSPORTER_CONNECTION_ERROR error;

	public ProbeTransporterResponse(String uuid, boolean available, String biosSerialNumber, String biosUuid, String version,
			String fingerprint, CapabilityInfo capabilityInfo, X509Certificate certificate, String responseDetails,
			String javaTransporterVersion) {
		this.uuid = uuid;
		this.available = available;
		this.biosSerialNumber = biosSerialNumber;
		this.biosUuid = biosUuid;
		this.version = version;
		this.fingerprint = fingerprint;
		this.capabilityInfo = capabilityInfo;
		this.certificate = certificate;
		this.responseDetails = responseDetails;
		this.javaTransporterVersion = javaTransporterVersion;
	}

	/**
	 * A transporter that could not be used.
	 */
	public ProbeTransporterResponse(TRANSPORTER_CONNECTION_ERROR error) {
		this.available = false;
		this.error = error;
	}
}
