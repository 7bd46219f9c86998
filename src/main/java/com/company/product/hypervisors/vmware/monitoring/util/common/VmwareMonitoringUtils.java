package com.company.product.hypervisors.vmware.monitoring.util.common;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers for reading statistics from the vSphere performance manager.
 */
public final class VmwareMonitoringUtils {

    /**
     * Format of the statistics asked for: each series as comma separated values.
     */
    private static final String CSV_FORMAT = "csv";

    private VmwareMonitoringUtils() {
    }

    /**
     * The performance counters the host knows, by their full name ("group.name.rollup", e.g.
     * "cpu.usage.average"), to their key.
     */
    public static HashMap<String, Integer> buildCountersIdMap(PerformanceManager perfMgr) {
        PerfCounterInfo[] counters = perfMgr.getPerfCounter();
        HashMap<String, Integer> countersIdMap = new HashMap<>(counters == null ? 0 : counters.length);
        if (counters != null) {
            for (PerfCounterInfo counter : counters) {
                String name = counter.getGroupInfo().getKey() + "." + counter.getNameInfo().getKey() + "."
                        + counter.getRollupType();
                countersIdMap.put(name, counter.getKey());
            }
        }
        return countersIdMap;
    }

    /**
     * The metric ids of the performance metrics given, for the aggregate of all instances. A
     * metric the host does not know is left out.
     */
    public static List<PerfMetricId> getPerfMetricIds(HashMap<String, Integer> countersIdMap, List<METRIC> metrics) {
        List<PerfMetricId> perfMetricIds = new ArrayList<>(metrics.size());
        for (METRIC metric : metrics) {
            Integer counterId = countersIdMap.get(metric.getMetricName());
            if (counterId != null) {
                PerfMetricId perfMetricId = new PerfMetricId();
                perfMetricId.setCounterId(counterId);
                perfMetricId.setInstance("");
                perfMetricIds.add(perfMetricId);
            }
        }
        return perfMetricIds;
    }

    /**
     * One query per entity (by MOR id, of the type given) for the latest sample of the metrics, at
     * the sampling interval given in seconds (20 is the real-time interval).
     */
    public static PerfQuerySpec[] buildPerfQuerySpecs(List<PerfMetricId> perfMetricIds, int intervalId,
            List<String> morIds, String type) {
        PerfMetricId[] metricIds = perfMetricIds.toArray(new PerfMetricId[0]);
        PerfQuerySpec[] specs = new PerfQuerySpec[morIds.size()];
        for (int i = 0; i < specs.length; i++) {
            ManagedObjectReference entity = new ManagedObjectReference();
            entity.setType(type);
            entity.setValue(morIds.get(i));
            PerfQuerySpec spec = new PerfQuerySpec();
            spec.setEntity(entity);
            spec.setMetricId(metricIds);
            spec.setIntervalId(intervalId);
            spec.setMaxSample(1);
            spec.setFormat(CSV_FORMAT);
            specs[i] = spec;
        }
        return specs;
    }
}
