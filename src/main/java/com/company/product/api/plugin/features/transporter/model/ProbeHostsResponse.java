package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProbeHostsResponse {
	private boolean transporterAvailable;
	private AvailabilityInfo availabilityInfo;
}
