package com.company.product.api.plugin.features.transporter.model;

import java.util.Map;

/**
 * Result of probing hosts from a transporter: whether the transporter itself answered, and what
 * it found out about each host, by host key.
 */
public interface ProbeHostsResponse {

	boolean isTransporterAvailable();

	Map<String, AvailabilityInfo> getAvailabilityInfo();
}
