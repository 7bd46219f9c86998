package com.company.product.hypervisors.vmware.monitoring.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringContainerDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataCollectOperation;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.datasecurity.monitoring.core.MonitoringService;
import com.company.product.services.datasecurity.monitoring.core.call.CollectChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.SaveMonitoringRequest;
import com.company.product.services.datasecurity.monitoring.core.operation.state.MonitoringCollectorState;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * Monitoring needs the licence, so the tests begin behind it: an emulated ESXi host is chosen for monitoring, its collector runs
 * and the monitoring chart of its CPU usage answers the points collected.
 */
class VmwareMonitoringJobTest {

    @Test
    void collectedDataIsCharted() throws Exception {
        DateTime start = DatetimeUtils.getCurrentDatetime().minusMinutes(2);
        MonitoringLineChartResponse chart = collectAndChart(start, 2, VmwareMntConstants.MONITORING_DATE_FILTER.HOUR);
        assertEquals(2, chart.getValues().size(), chart.getValues().toString());
        assertTrue(chart.getValues().get(0) > 0, chart.getValues().toString());
    }

    /**
     * The hour points of a whole ten-minute block are aggregated into one day point at the start of the block.
     */
    @Test
    void tenMinutesMakeOneDayPoint() throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime().minusHours(1);
        DateTime block = now.withMinuteOfHour(now.getMinuteOfHour() / 10 * 10).withSecondOfMinute(0).withMillisOfSecond(0);
        MonitoringLineChartResponse chart = collectAndChart(block, 10, VmwareMntConstants.MONITORING_DATE_FILTER.DAY);
        assertEquals(List.of(block), chart.getDateTimes());
    }

    /**
     * Chooses the first emulated ESXi host for monitoring, runs its collector the number of times given a minute apart from the
     * start, and answers the chart of its CPU usage from a minute before the start.
     */
    private static MonitoringLineChartResponse collectAndChart(DateTime start, int runs, VmwareMntConstants.MONITORING_DATE_FILTER filter)
            throws Exception {
        EmulatedVcenter.discoveryItemIds();
        GenericResolver gr = EmulatedVcenter.bean(GenericResolver.class);
        MonitoringService monitoringService = EmulatedVcenter.bean(MonitoringService.class);
        VmwareMonitoringDataCollectOperation collector = EmulatedVcenter.bean(VmwareMonitoringDataCollectOperation.class);
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                EsxHost host = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <R> R execute() {
                        EsxHost found = gr.getAll(EsxHost.class).get(0);
                        gr.initialize(found.getDiscoveryItem());
                        return (R) found;
                    }
                });
                String vid = InventoryTypeService.toVid(host);
                MonitoringContainerDto container = new MonitoringContainerDto();
                container.setSourceVid(vid);
                container.setPosition(0);
                monitoringService.saveMonitoring(new SaveMonitoringRequest().setHvType(CommonConstants.HvType.VMWARE)
                        .setContainers(new MonitoringContainerDto[]{container}).setObjects(new MonitoringObjectDto[0]).setExcludedVid(new String[0]));
                MonitoringCollectorState state = null;
                for (int i = 0; i < runs; i++) {
                    state = collector.collect(host.getDiscoveryItem(), state, 60, start.plusMinutes(i));
                }
                state.close();
                @SuppressWarnings("unchecked")
                T result = (T) monitoringService.getLineChartData(new CollectChartDataRequest().setVid(vid)
                        .setHvType(CommonConstants.HvType.VMWARE).setCounterType(MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE)
                        .setFilter(filter).setFromDate(start.minusMinutes(1).getMillis()).setToDate(start.plusMinutes(runs - 1).getMillis()));
                return result;
            }
        }.runAsMasterSystem();
    }
}
