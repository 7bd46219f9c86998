/*
 * Contract for the per-item collector that the operation manager invokes on each due tick.
 */
package com.company.product.services.datasecurity.monitoring.core.operation.integration;

import com.company.product.services.core.annotations.N;
import com.company.product.services.datasecurity.monitoring.core.MonitoringServiceException;
import com.company.product.services.datasecurity.monitoring.core.operation.state.MonitoringCollectorState;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import org.joda.time.DateTime;

public interface MonitoringDataCollectOperationIntegration {

    /**
     * Receives the state returned by the previous call (null on the first one), the current
     * frequency in seconds and the tick's start time, and returns the state to keep; the manager
     * closes that state once the item stops.
     */
    MonitoringCollectorState collect(
            DiscoveryItem discoveryItem,
            final @N MonitoringCollectorState collectorContext,
            final int operationFrequencyInSeconds,
            final DateTime startTime) throws MonitoringServiceException;
}
