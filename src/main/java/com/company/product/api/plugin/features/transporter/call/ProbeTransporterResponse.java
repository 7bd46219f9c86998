package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants.TRANSPORTER_CONNECTION_ERROR;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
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
	private String value;
	private boolean flag;
	private Object value2;
	private String biosUuid;
	private String value5;
	private Object value8;
	private Object value9;

	public ProbeTransporterResponse(String value, boolean flag, Object value2, String biosUuid, String version, String value5, String capabilityInfo, X509Certificate certificate, Object value8, Object value9) {
		this.value = value;
		this.flag = flag;
		this.value2 = value2;
		this.biosUuid = biosUuid;
		this.version = version;
		this.value5 = value5;
		this.capabilityInfo = capabilityInfo;
		this.certificate = certificate;
		this.value8 = value8;
		this.value9 = value9;
	}
}
