package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants.TRANSPORTER_CONNECTION_ERROR;
import java.security.cert.X509Certificate;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProbeTransporterResponse {
	private boolean available;
	private X509Certificate certificate;
	private String uuid;
	private String capabilityInfo;
	private String fingerprint;
	private Long biosSerialNumber;
	private String version;
	private String responseDetails;
	private String javaTransporterVersion;
	private TRANSPORTER_CONNECTION_ERROR error;
}
