package com.company.product.emulation.plugin.vmware.vsphere;

import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * The performance manager of an emulated host: the counters it knows and the latest real-time
 * sample of each, worked out from the inventory. A powered-on VM uses 15% CPU per virtual CPU (at
 * most 100%) of 2000 MHz cores, a quarter of its memory and 1 MB/s of disk and network per
 * virtual CPU; a powered-off VM uses nothing. A host's figures are the sums of its VMs' against
 * its own cores and memory. Percentages are in hundredths of a percent, as vSphere gives them.
 */
final class EmuPerformance {

    private static final int CORE_MHZ = 2000;

    /** Group, name and rollup of each counter; the key of a counter is its index plus one. */
    private static final String[][] COUNTERS = {
            {"cpu", "usage", "average"},
            {"mem", "usage", "average"},
            {"disk", "usage", "average"},
            {"net", "usage", "average"},
            {"cpu", "usagemhz", "average"},
    };

    private EmuPerformance() {
    }

    static PerfCounterInfo[] counters() {
        PerfCounterInfo[] counters = new PerfCounterInfo[COUNTERS.length];
        for (int i = 0; i < COUNTERS.length; i++) {
            PerfCounterInfo counter = new PerfCounterInfo();
            counter.setKey(i + 1);
            counter.setGroupInfo(description(COUNTERS[i][0]));
            counter.setNameInfo(description(COUNTERS[i][1]));
            counter.setRollupType(COUNTERS[i][2]);
            counters[i] = counter;
        }
        return counters;
    }

    private static ElementDescription description(String key) {
        ElementDescription description = new ElementDescription();
        description.setKey(key);
        return description;
    }

    /**
     * One CSV sample per queried entity that the inventory holds, with a series for each asked
     * counter that it knows.
     */
    static PerfEntityMetricBase[] query(EmuInventory inventory, PerfQuerySpec[] specs) {
        List<PerfEntityMetricBase> result = new ArrayList<>();
        for (PerfQuerySpec spec : specs == null ? new PerfQuerySpec[0] : specs) {
            EmuObject entity = inventory.resolve(spec.getEntity());
            if (entity == null) {
                continue;
            }
            long[] values = usage(inventory, entity);
            List<PerfMetricSeriesCSV> series = new ArrayList<>();
            for (PerfMetricId id : spec.getMetricId() == null ? new PerfMetricId[0] : spec.getMetricId()) {
                if (id.getCounterId() >= 1 && id.getCounterId() <= COUNTERS.length) {
                    PerfMetricSeriesCSV csv = new PerfMetricSeriesCSV();
                    PerfMetricId seriesId = new PerfMetricId();
                    seriesId.setCounterId(id.getCounterId());
                    seriesId.setInstance(id.getInstance() == null ? "" : id.getInstance());
                    csv.setId(seriesId);
                    csv.setValue(String.valueOf(values[id.getCounterId() - 1]));
                    series.add(csv);
                }
            }
            PerfEntityMetricCSV metric = new PerfEntityMetricCSV();
            metric.setEntity(entity.getMor());
            metric.setSampleInfoCSV("20," + java.time.Instant.now());
            metric.setValue(series.toArray(new PerfMetricSeriesCSV[0]));
            result.add(metric);
        }
        return result.toArray(new PerfEntityMetricBase[0]);
    }

    /** The values of the counters, in their order, for a VM or a host; zeros for anything else. */
    private static long[] usage(EmuInventory inventory, EmuObject entity) {
        long[] values = new long[COUNTERS.length];
        if ("VirtualMachine".equals(entity.getType())) {
            VirtualMachineSummary summary = (VirtualMachineSummary) entity.get("summary");
            VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) entity.get("runtime");
            if (summary != null && runtime != null && runtime.getPowerState() == VirtualMachinePowerState.POWERED_ON) {
                int numCpu = summary.getConfig().getNumCpu();
                values[0] = Math.min(10000, 1500L * numCpu);
                values[1] = 2500;
                values[2] = 1024L * numCpu;
                values[3] = 1024L * numCpu;
                values[4] = values[0] * numCpu * CORE_MHZ / 10000;
            }
        } else if ("HostSystem".equals(entity.getType())) {
            HostListSummary summary = (HostListSummary) entity.get("summary");
            ManagedObjectReference[] vms = (ManagedObjectReference[]) entity.get("vm");
            long memoryKb = 0;
            for (ManagedObjectReference ref : vms == null ? new ManagedObjectReference[0] : vms) {
                EmuObject vm = inventory.resolve(ref);
                if (vm != null) {
                    long[] vmValues = usage(inventory, vm);
                    values[2] += vmValues[2];
                    values[3] += vmValues[3];
                    values[4] += vmValues[4];
                    memoryKb += vmValues[1] == 0 ? 0 : ((VirtualMachineSummary) vm.get("summary")).getConfig().getMemorySizeMB() * 1024L / 4;
                }
            }
            long cores = Math.max(1, summary.getHardware().getNumCpuCores());
            long hostMemoryKb = Math.max(1, summary.getHardware().getMemorySize() / 1024);
            values[0] = Math.min(10000, values[4] * 10000 / (cores * CORE_MHZ));
            values[1] = Math.min(10000, memoryKb * 10000 / hostMemoryKb);
        }
        return values;
    }
}
