package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import java.io.OutputStream;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectTransporterFilesRequest {
	private OutputStream stream;
	private String transporterHost;
	private TransporterHostInfo transporterHostInfo;
	private OutputStream outputStream;
	private Object value;

	public CollectTransporterFilesRequest(TransporterHostInfo transporterHostInfo, OutputStream outputStream, Object value) {
		this.transporterHostInfo = transporterHostInfo;
		this.outputStream = outputStream;
		this.value = value;
	}
}
