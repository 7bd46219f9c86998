/*
 * Records, per job id, which licensed units each job uses, with one map per unit kind plus a NAS
 * map whose entries are UsedNasInfo items. The class adds no entries itself; callers fill the maps
 * through the Lombok getters. mapsToInspect groups the nine identifier maps so that
 * getAllLicensedUnitIdentifiers can hand each one, in a fixed order, to a CollectClosure and then
 * pass it the NAS map. copyOf and getJobToWorkloadsIgnorePhysicalWorkstations build new per-job
 * lists, so changing their results leaves the source maps untouched.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Usage is reported by licensed units identifiers.
 * Supported units:
 * Workloads: Job to Vm and job to Host relation
 * Ec2 Instances
 * Physical Servers
 * Physical Workstations
 * RTR workloads: Job to VM and job to Host relation
 * Office365 Users
 * Oracle Databases
 * NAS
 */
@Getter
public class UsageInfo {

    // Job to vms and hosts relations
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToHost = new HashMap<>();
    // Job to Rtr vms and hosts relations
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToVmForRtr = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToHostForRtr = new HashMap<>();
    // Job to ec2 instances relation
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToEc2Instance = new HashMap<>();
    // Job to Physical Servers relation
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToPhysicalServer = new HashMap<>();
    // Job to Physical Workstations relation
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToPhysicalWorkstation = new HashMap<>();
    // Job to Office365 Users relation
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToOffice365User = new HashMap<>();
    // Job to Oracle Databases relation
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToOracleDatabase = new HashMap<>();

    // Job to NAS relation
    private final Map<Long, Collection<UsedNasInfo>> jobToNas = new HashMap<>();

    /**
     * Field initializers run in textual order, so the maps above already exist, and this list
     * holds those same instances; entries added to a map later are seen through it. jobToNas is
     * left out because its values are UsedNasInfo, and it is visited separately through
     * collectNas. A new identifier map must be added both here and to copyOf to be collected and
     * copied.
     */
    private final List<Map<Long, Collection<LicensedUnitIdentifier>>> mapsToInspect = CollectionUtils.arl(
        jobToVm,
        jobToHost,
        jobToVmForRtr,
        jobToHostForRtr,
        jobToEc2Instance,
        jobToPhysicalServer,
        jobToPhysicalWorkstation,
        jobToOffice365User,
        jobToOracleDatabase);

    public List<LicensedUnitIdentifier> getAllLicensedUnitIdentifiers() {
        // The 500 only sets the initial capacity. Identifiers are added once per listing, so a
        // unit used by several jobs or found in several maps appears more than once.
        List<LicensedUnitIdentifier> result = new ArrayList<>(500);
        getAllLicensedUnitIdentifiers(new CollectClosure() {
                @Override
                public void collect(Map<Long, Collection<LicensedUnitIdentifier>> map) {
                    addAllItems(map, result);
                }

                @Override
                public void collectNas(Map<Long, Collection<UsedNasInfo>> map) {
                    for (Collection<UsedNasInfo> coll : map.values()) {
                        for (UsedNasInfo item : coll) {
                            // NAS entries hold an identifier rather than being one, so each entry
                            // is unwrapped.
                            result.add(item.identifier());
                        }
                    }
                }
        });
        return result;
    }

    /**
     * Calls collect once per map in mapsToInspect order, VMs first and Oracle databases last, then
     * calls collectNas once for the NAS map.
     */
    public void getAllLicensedUnitIdentifiers(CollectClosure collectClosure) {
        mapsToInspect.forEach(collectClosure::collect);
        collectClosure.collectNas(jobToNas);
    }

    private void addAllItems(Map<Long, Collection<LicensedUnitIdentifier>> source, List<LicensedUnitIdentifier> target) {
        for (Collection<LicensedUnitIdentifier> items : source.values()) {
            target.addAll(items);
        }
    }

    /**
     * Null input gives null. Each per-job collection is copied into a new list, but the
     * identifiers and UsedNasInfo items inside it are shared with the source.
     */
    public static UsageInfo copyOf(UsageInfo someUi) {
        if (someUi == null) {
            return null;
        }
        UsageInfo ui = new UsageInfo();
        for (Long jobId : someUi.jobToVm.keySet()) {
            ui.jobToVm.put(jobId, new ArrayList<>(someUi.jobToVm.get(jobId)));
        }
        for (Long jobId : someUi.jobToHost.keySet()) {
            ui.jobToHost.put(jobId, new ArrayList<>(someUi.jobToHost.get(jobId)));
        }
        for (Long jobId : someUi.jobToVmForRtr.keySet()) {
            ui.jobToVmForRtr.put(jobId, new ArrayList<>(someUi.jobToVmForRtr.get(jobId)));
        }
        for (Long jobId : someUi.jobToHostForRtr.keySet()) {
            ui.jobToHostForRtr.put(jobId, new ArrayList<>(someUi.jobToHostForRtr.get(jobId)));
        }
        for (Long jobId : someUi.jobToEc2Instance.keySet()) {
            ui.jobToEc2Instance.put(jobId, new ArrayList<>(someUi.jobToEc2Instance.get(jobId)));
        }
        for (Long jobId : someUi.jobToPhysicalServer.keySet()) {
            ui.jobToPhysicalServer.put(jobId, new ArrayList<>(someUi.jobToPhysicalServer.get(jobId)));
        }
        for (Long jobId : someUi.jobToPhysicalWorkstation.keySet()) {
            ui.jobToPhysicalWorkstation.put(jobId, new ArrayList<>(someUi.jobToPhysicalWorkstation.get(jobId)));
        }
        for (Long jobId : someUi.jobToOffice365User.keySet()) {
            ui.jobToOffice365User.put(jobId, new ArrayList<>(someUi.jobToOffice365User.get(jobId)));
        }
        for (Long jobId : someUi.jobToOracleDatabase.keySet()) {
            ui.jobToOracleDatabase.put(jobId, new ArrayList<>(someUi.jobToOracleDatabase.get(jobId)));
        }
        for (Long jobId : someUi.jobToNas.keySet()) {
            ui.jobToNas.put(jobId, new ArrayList<>(someUi.jobToNas.get(jobId)));
        }
        return ui;
    }

    /**
     * Job to workload relations from VMs, EC2 instances, physical servers and Oracle databases;
     * Physical Workstations are left out
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToWorkloadsIgnorePhysicalWorkstations() {
        // Host relations, the RTR maps and Office 365 users are not included either; each list is
        // a new ArrayList.
        Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkloads = new HashMap<>();
        for (Long jobId : jobToVm.keySet()) {
            jobToWorkloads.put(jobId, new ArrayList<>(jobToVm.get(jobId)));
        }
        for (Long jobId : jobToEc2Instance.keySet()) {
            jobToWorkloads.put(jobId, new ArrayList<>(jobToEc2Instance.get(jobId)));
        }
        for (Long jobId : jobToPhysicalServer.keySet()) {
            jobToWorkloads.put(jobId, new ArrayList<>(jobToPhysicalServer.get(jobId)));
        }

        for (Long jobId : jobToOracleDatabase.keySet()) {
            jobToWorkloads.put(jobId, new ArrayList<>(jobToOracleDatabase.get(jobId)));
        }
        return jobToWorkloads;
    }

    /**
     * Lets callers walk every map without building one combined list;
     * getAllLicensedUnitIdentifiers(CollectClosure) decides the order of calls.
     */
    public interface CollectClosure {

        void collect(Map<Long, Collection<LicensedUnitIdentifier>> map);

        void collectNas(Map<Long, Collection<UsedNasInfo>> map);
    }

}
