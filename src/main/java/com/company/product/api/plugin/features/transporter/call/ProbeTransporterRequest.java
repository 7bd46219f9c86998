package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProbeTransporterRequest {
	private Object transporter;

	public enum ProbeTransporterRequestBuilder {
		
	}
}
