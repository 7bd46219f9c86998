package com.company.product.api.plugin.features.transporter.model;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Plain {@link ProbeHostsResponse}.
 */
@Getter
@ToString
public class ProbeHostsResponseImpl implements ProbeHostsResponse {
	private final boolean transporterAvailable;
	private final Map<String, AvailabilityInfo> availabilityInfo;

	public ProbeHostsResponseImpl(boolean transporterAvailable, Map<String, AvailabilityInfo> availabilityInfo) {
		this.transporterAvailable = transporterAvailable;
		this.availabilityInfo = availabilityInfo;
	}
}
