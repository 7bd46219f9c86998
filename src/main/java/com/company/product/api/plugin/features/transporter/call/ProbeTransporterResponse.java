package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import java.security.cert.X509Certificate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProbeTransporterResponse {
	private boolean available;
	private X509Certificate certificate;
	private String uuid;
	private CapabilityInfo capabilityInfo;
	private Object fingerprint;
	private Long biosSerialNumber;
	private String version;
	private String responseDetails;
	private String javaTransporterVersion;
	private TransporterConstants.TRANSPORTER_CONNECTION_ERROR error;
}
