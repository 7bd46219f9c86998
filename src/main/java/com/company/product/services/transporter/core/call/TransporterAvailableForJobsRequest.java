package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Checks that a transporter, through an optional proxy, answers and reaches the given hosts.
 */
@Getter
@AllArgsConstructor
public class TransporterAvailableForJobsRequest {
    private final TransporterHost transporter;
    private final TransporterHost proxyTransporter;
    private final List<HostInfo> hosts;
}
