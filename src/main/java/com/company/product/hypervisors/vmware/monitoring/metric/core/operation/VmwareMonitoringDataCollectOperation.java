package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringDataAggregateService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.state.VmwareCollectorState;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
import com.company.product.services.datasecurity.monitoring.core.MonitoringService;
import com.company.product.services.datasecurity.monitoring.core.MonitoringServiceException;
import com.company.product.services.datasecurity.monitoring.core.operation.integration.MonitoringDataCollectOperationIntegration;
import com.company.product.services.datasecurity.monitoring.core.operation.state.MonitoringCollectorState;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * One collection of the monitored items of a vCenter or ESXi host: the latest real-time sample of
 * the CPU, memory and disk counters of its monitored hosts and VMs from the performance manager,
 * and the used space of its monitored datastores, saved as hour points and aggregated. The session
 * on the host is kept in the collector state from one run to the next.
 */
@Component
public class VmwareMonitoringDataCollectOperation implements MonitoringDataCollectOperationIntegration {

    /**
     * The counter of each counter type, as the performance manager names it.
     */
    private static final Map<COUNTER_TYPE, String> COUNTERS = new LinkedHashMap<>();

    static {
        COUNTERS.put(COUNTER_TYPE.CPU_USAGE_AVERAGE, "cpu.usage.average");
        COUNTERS.put(COUNTER_TYPE.MEMORY_USAGE_AVERAGE, "mem.usage.average");
        COUNTERS.put(COUNTER_TYPE.DISK_USAGE_AVERAGE, "disk.usage.average");
        COUNTERS.put(COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE, "cpu.usagemhz.average");
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private MonitoringService monitoringService;

    @Autowired
    private VmwareMonitoringDataAggregateService aggregateService;

    /**
     * A failed run closes the session, so that the next run opens a new one.
     */
    @Override
    public MonitoringCollectorState collect(DiscoveryItem discoveryItem, MonitoringCollectorState collectorContext,
            int operationFrequencyInSeconds, DateTime startTime) throws MonitoringServiceException {
        VmwareCollectorState state = collectorContext instanceof VmwareCollectorState ? (VmwareCollectorState) collectorContext
                : new VmwareCollectorState();
        try {
            VmwareDiscoveryItem di = (VmwareDiscoveryItem) discoveryItem;
            if (state.getServiceInstance() == null) {
                state.setServiceInstance(VmwareUtils.createServiceInstance(gr, di));
            }
            ServiceInstance si = state.getServiceInstance();
            gr.write(() -> {
                List<MonitoringCollectedData> points = sample(di, si, startTime);
                gr.save(points);
                aggregateService.aggregateData(di, points);
            });
            return state;
        } catch (Throwable t) {
            try {
                state.close();
            } catch (Exception e) {
                t.addSuppressed(e);
            }
            throw new MonitoringServiceException(t);
        }
    }

    private List<MonitoringCollectedData> sample(VmwareDiscoveryItem di, ServiceInstance si, DateTime startTime) throws Exception {
        Map<String, ItemMonitorable> hosts = new LinkedHashMap<>();
        Map<String, ItemMonitorable> vms = new LinkedHashMap<>();
        List<MonitoringCollectedData> points = new ArrayList<>();
        for (String vid : monitoredVids(di)) {
            Object item = InventoryUtils.get(gr, vid);
            if (item instanceof EsxHost) {
                hosts.put(((EsxHost) item).getMorId(), (EsxHost) item);
            } else if (item instanceof VirtualMachine) {
                vms.put(((VirtualMachine) item).getMorId(), (VirtualMachine) item);
            } else if (item instanceof Datastore && ((Datastore) item).getCapacity() > 0) {
                Datastore ds = (Datastore) item;
                long used = ds.getCapacity() - ds.getFreeSpace();
                points.add(point(vid, COUNTER_TYPE.DISK_USAGE_AVERAGE, Math.round(used * 10000.0 / ds.getCapacity()) / 100.0, used, startTime));
            }
        }
        PerformanceManager perfMgr = si.getPerformanceManager();
        HashMap<String, Integer> countersIdMap = VmwareMonitoringUtils.buildCountersIdMap(perfMgr);
        List<PerfMetricId> metricIds = new ArrayList<>();
        for (String counter : COUNTERS.values()) {
            if (countersIdMap.containsKey(counter)) {
                PerfMetricId id = new PerfMetricId();
                id.setCounterId(countersIdMap.get(counter));
                id.setInstance("");
                metricIds.add(id);
            }
        }
        points.addAll(query(perfMgr, countersIdMap, metricIds, hosts, "HostSystem", startTime));
        points.addAll(query(perfMgr, countersIdMap, metricIds, vms, "VirtualMachine", startTime));
        return points;
    }

    private List<String> monitoredVids(VmwareDiscoveryItem di) {
        List<String> vids = new ArrayList<>(sessionFactory.getCurrentSession()
                .createQuery("SELECT c.sourceVid FROM MonitoringContainer c WHERE c.discoveryItemId = :id AND c.monitored = true", String.class)
                .setParameter("id", di.getId()).list());
        for (String vid : sessionFactory.getCurrentSession()
                .createQuery("SELECT o.sourceVid FROM MonitoringObject o WHERE o.discoveryItemId = :id AND o.monitored = true", String.class)
                .setParameter("id", di.getId()).list()) {
            if (!vids.contains(vid)) {
                vids.add(vid);
            }
        }
        return vids;
    }

    /**
     * The points of the entities of the type, by MOR id; an entity the host gives no sample of is
     * reported as not available.
     */
    private List<MonitoringCollectedData> query(PerformanceManager perfMgr, Map<String, Integer> countersIdMap, List<PerfMetricId> metricIds,
            Map<String, ItemMonitorable> items, String type, DateTime startTime) throws Exception {
        List<MonitoringCollectedData> points = new ArrayList<>();
        if (items.isEmpty() || metricIds.isEmpty()) {
            return points;
        }
        PerfEntityMetricBase[] results = perfMgr.queryPerf(VmwareMonitoringUtils.buildPerfQuerySpecs(metricIds, 20,
                new ArrayList<>(items.keySet()), type));
        Map<String, ItemMonitorable> missing = new LinkedHashMap<>(items);
        for (PerfEntityMetricBase result : results == null ? new PerfEntityMetricBase[0] : results) {
            ItemMonitorable item = missing.get(result.getEntity().getValue());
            if (item == null || !(result instanceof PerfEntityMetricCSV) || ((PerfEntityMetricCSV) result).getValue() == null) {
                continue;
            }
            Map<Integer, Long> latest = new HashMap<>();
            for (PerfMetricSeriesCSV series : ((PerfEntityMetricCSV) result).getValue()) {
                if (series.getValue() != null && !series.getValue().isEmpty()) {
                    String[] samples = series.getValue().split(",");
                    latest.put(series.getId().getCounterId(), Long.valueOf(samples[samples.length - 1]));
                }
            }
            if (latest.isEmpty()) {
                continue;
            }
            missing.remove(result.getEntity().getValue());
            String vid = InventoryTypeService.toVid(item);
            Long memoryMb = item instanceof EsxHost ? ((EsxHost) item).getMemorySize() : ((VirtualMachine) item).getMemorySize();
            for (Map.Entry<COUNTER_TYPE, String> counter : COUNTERS.entrySet()) {
                Long value = latest.get(countersIdMap.get(counter.getValue()));
                if (value == null || value < 0) {
                    continue;
                }
                switch (counter.getKey()) {
                    case CPU_USAGE_AVERAGE:
                        points.add(point(vid, counter.getKey(), value / 100.0, null, startTime));
                        break;
                    case MEMORY_USAGE_AVERAGE:
                        points.add(point(vid, counter.getKey(), value / 100.0,
                                memoryMb == null ? null : memoryMb * 1024 * 1024 * value / 10000, startTime));
                        break;
                    case DISK_USAGE_AVERAGE:
                        points.add(point(vid, counter.getKey(), value.doubleValue(), value * 1024, startTime));
                        break;
                    default:
                        points.add(point(vid, counter.getKey(), value.doubleValue(), null, startTime));
                }
            }
        }
        for (ItemMonitorable item : missing.values()) {
            monitoringService.resetAndGenerateEventError277(item, InventoryTypeService.getTypeInfo(item.getClass()).getTypeUuid());
        }
        return points;
    }

    /**
     * An hour point; its aggregate counter is its minute in the ten-minute block that a day point
     * is made of.
     */
    private static MonitoringCollectedData point(String vid, COUNTER_TYPE counterType, Double value, Long value1, DateTime startTime) {
        return new MonitoringCollectedData()
                .setSourceVid(vid)
                .setCounterType(counterType)
                .setDataPointType(MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR)
                .setValue(value)
                .setValue1(value1)
                .setCollectedDate(startTime)
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setAggregateCounter(startTime.getMinuteOfHour() % 10)
                .setAggregated(false);
    }
}
