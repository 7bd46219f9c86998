/*
 * Mutable per-item record the operation manager keeps for one scheduled collection: the schedule
 * id and collector it was started with, the stop flag, the last start time, the current run
 * frequency and the state carried between collect calls. Apart from the final identity fields,
 * every field is changed after construction, mostly by the scheduled task itself.
 */
package com.company.product.services.datasecurity.monitoring.core.operation.state;

import com.company.product.services.datasecurity.monitoring.core.operation.integration.MonitoringDataCollectOperationIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import org.joda.time.DateTime;

public class DiscoveryItemMonitoringContext {

    /**
     * Volatile because stop and stopAll set it from their own threads while the scheduled task
     * reads it without taking any lock.
     */
    private volatile boolean stopped;
    /**
     * Identifies the queued task, which stop and stopAll use to remove it from the executor.
     */
    private final String scheduleUuid;
    private final DiscoveryItem discoveryItem;
    private final MonitoringDataCollectOperationIntegration service;
    /**
     * Null until the first run, which makes the manager assume 60 seconds have elapsed.
     */
    private DateTime lastStartTime;

    /**
     * Seconds the manager waits between collections: 60 at first, then 60, 300 or 600 depending on
     * how long the last run took.
     */
    private int currentFrequency;

    /**
     * Null until the first collect returns; closed by the manager when the context is stopped, but
     * never reset.
     */
    private MonitoringCollectorState collectorContext;

    public DiscoveryItemMonitoringContext(
            final String scheduleUuid,
            final DiscoveryItem discoveryItem,
            final MonitoringDataCollectOperationIntegration service,
            final int currentFrequency) {

        this.scheduleUuid = scheduleUuid;
        this.discoveryItem = discoveryItem;
        this.service = service;
        this.currentFrequency = currentFrequency;
    }

    public MonitoringDataCollectOperationIntegration getService() {
        return service;
    }

    public DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public boolean isStopped() {
        return stopped;
    }

    public DiscoveryItemMonitoringContext setStopped(boolean stopped) {
        this.stopped = stopped;
        return this;
    }

    public String getScheduleUuid() {
        return scheduleUuid;
    }

    public void setLastStartTime(final DateTime startTime) {
        this.lastStartTime = startTime;
    }

    public DateTime getLastStartTime() {
        return lastStartTime;
    }

    public MonitoringCollectorState getCollectorContext() {
        return collectorContext;
    }

    public DiscoveryItemMonitoringContext setCollectorContext(final MonitoringCollectorState collectorContext) {
        this.collectorContext = collectorContext;
        return this;
    }

    public int getCurrentFrequency() {
        return currentFrequency;
    }

    public DiscoveryItemMonitoringContext setCurrentFrequency(int currentFrequency) {
        this.currentFrequency = currentFrequency;
        return this;
    }
}
