package com.company.product.api.plugin.features.transporter.model;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProbeHostsResponseImpl {
	private boolean flag;
	private Map<String,AvailabilityInfo> map;

	public ProbeHostsResponseImpl(boolean flag, Map<String,AvailabilityInfo> map) {
		this.flag = flag;
		this.map = map;
	}
}
