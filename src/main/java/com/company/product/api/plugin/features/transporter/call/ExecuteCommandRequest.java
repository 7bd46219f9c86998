package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.deploy.smb.model.HostInfo;
import java.io.OutputStream;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ExecuteCommandRequest {
	private Object executeTimeout;
	private HostInfo hostInfo;
	private String scriptArguments;
	private Object stream;
	private TransporterHostInfo transporterHostInfo;
	private String value;
	private String value2;
	private String value3;
	private String[] strings;
	private OutputStream outputStream;
	private Object value6;

	public ExecuteCommandRequest() {
	}

	public ExecuteCommandRequest(TransporterHostInfo transporterHostInfo, String value, String value2, String value3, String[] strings, OutputStream outputStream, Object value6) {
		this.transporterHostInfo = transporterHostInfo;
		this.value = value;
		this.value2 = value2;
		this.value3 = value3;
		this.strings = strings;
		this.outputStream = outputStream;
		this.value6 = value6;
	}

	public enum TARGET {
		AGENT, TRANSPORTER
	}
}
