package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the transporter answers, and how it reaches each host, by host name.
 */
@Getter
@AllArgsConstructor
public class TransporterAvailableForResponse {
    private final boolean transporterAvailable;
    private final Map<String, AvailabilityInfo> availabilityInfo;
}
