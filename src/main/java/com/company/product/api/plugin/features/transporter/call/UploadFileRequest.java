package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import java.io.InputStream;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UploadFileRequest {
	private String path;
	private TransporterHostInfo transporterHostInfo;
	private String value;
	private InputStream inputStream;
	private Object value3;

	public UploadFileRequest(TransporterHostInfo transporterHostInfo, String value, InputStream inputStream, Object value3) {
		this.transporterHostInfo = transporterHostInfo;
		this.value = value;
		this.inputStream = inputStream;
		this.value3 = value3;
	}

	public enum TARGET {
		TRANSPORTER
	}
}
