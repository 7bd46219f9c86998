package com.company.product.hypervisors.vmware.monitoring.metric.core;

/**
 * Constants of VMware monitoring: the periods charts and reports cover, and the metrics collected
 * from vSphere with where each is read.
 */
public class VmwareMntConstants {

    /**
     * The period a chart or report covers.
     */
    public enum MONITORING_DATE_FILTER {
        HOUR, DAY, WEEK, MONTH, YEAR, CUSTOM
    }

    /**
     * Where vSphere gives a metric: the performance manager (statistics counters) or the property
     * collector (properties of the VM).
     */
    public enum METRIC_TYPE {
        PERFORMANCE_MANAGER, PROPERTY_COLLECTOR
    }

    /**
     * A metric of a VM, with the counter or property it is read from.
     */
    public enum METRIC {
        VM_CPU_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "cpu.usage.average"),
        VM_MEMORY_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.usage.average"),
        VM_DISK_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "disk.usage.average"),
        VM_NETWORK_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "net.usage.average"),
        VM_NUMBER_OF_SNAPSHOT(METRIC_TYPE.PROPERTY_COLLECTOR, "snapshot.rootSnapshotList"),
        VM_LATEST_SNAPSHOT_AGE(METRIC_TYPE.PROPERTY_COLLECTOR, "snapshot.rootSnapshotList"),
        /**
         * Computed from the VM's snapshot files rather than read as a property.
         */
        VM_LATEST_SNAPSHOT_SIZE(METRIC_TYPE.PROPERTY_COLLECTOR, "layoutEx.snapshot"),
        VM_STATE(METRIC_TYPE.PROPERTY_COLLECTOR, "runtime.powerState"),
        VM_GUEST_DISK_FREE_SPACE(METRIC_TYPE.PROPERTY_COLLECTOR, "guest.disk");

        private final METRIC_TYPE metricType;
        private final String metricName;

        METRIC(METRIC_TYPE metricType, String metricName) {
            this.metricType = metricType;
            this.metricName = metricName;
        }

        public METRIC_TYPE getMetricType() {
            return metricType;
        }

        public String getMetricName() {
            return metricName;
        }
    }
}
