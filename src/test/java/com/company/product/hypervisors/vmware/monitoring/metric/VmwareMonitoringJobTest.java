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

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * Monitoring needs the licence, so the test begins behind it: an emulated ESXi host is chosen for monitoring, its collector runs
 * twice a minute apart and the monitoring chart of its CPU usage answers both points.
 */
class VmwareMonitoringJobTest {

    @Test
    void collectedDataIsCharted() throws Exception {
        EmulatedVcenter.discoveryItemIds();
        GenericResolver gr = EmulatedVcenter.bean(GenericResolver.class);
        MonitoringService monitoringService = EmulatedVcenter.bean(MonitoringService.class);
        VmwareMonitoringDataCollectOperation collector = EmulatedVcenter.bean(VmwareMonitoringDataCollectOperation.class);
        MonitoringLineChartResponse chart = new RunAsClosure() {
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
                DateTime start = DatetimeUtils.getCurrentDatetime().minusMinutes(2);
                MonitoringCollectorState state = collector.collect(host.getDiscoveryItem(), null, 60, start);
                collector.collect(host.getDiscoveryItem(), state, 60, start.plusMinutes(1)).close();
                @SuppressWarnings("unchecked")
                T result = (T) monitoringService.getLineChartData(new CollectChartDataRequest().setVid(vid)
                        .setHvType(CommonConstants.HvType.VMWARE).setCounterType(MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE)
                        .setFilter(VmwareMntConstants.MONITORING_DATE_FILTER.HOUR)
                        .setFromDate(start.minusMinutes(1).getMillis()).setToDate(DatetimeUtils.getCurrentDatetime().getMillis()));
                return result;
            }
        }.runAsMasterSystem();
        assertEquals(2, chart.getValues().size(), chart.getValues().toString());
        assertTrue(chart.getValues().get(0) > 0, chart.getValues().toString());
    }
}
