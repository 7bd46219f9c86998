package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProbeHostsResponse {
	private boolean transporterAvailable;
	private AvailabilityInfo availabilityInfo;
}
