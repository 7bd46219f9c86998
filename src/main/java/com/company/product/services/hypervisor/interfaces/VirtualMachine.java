/*
 * Describes a virtual machine: its host, optional cluster, disks, volumes, NICs, IP addresses,
 * licensed units, OS type, and power and replication state. It also takes on the summary,
 * source-item, savepoint and template contracts of the interfaces it extends. Every member is
 * read-only apart from setReplicationState, and the defaults let implementations without
 * clustering or refresh needs skip those methods.
 */
package com.company.product.services.hypervisor.interfaces;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public interface VirtualMachine extends VmSummaryProvider, SourceItem, HasSavepoints, VmTemplateAware {

    /**
     * Attribute names as string constants; interface fields are implicitly public, static and
     * final.
     */
    String    TAGS_ATTRIBUTE                        = "tags";
    String    SIZE_ATTRIBUTE                        = "size";
    String    MEMORY_SIZE_ATTRIBUTE                 = "memorySize";
    String    CORE_COUNT_ATTRIBUTE                  = "coreCount";
    String    POWER_STATE_ATTRIBUTE                 = "powerState";
    String    IP_ADDRESS_ATTRIBUTE                  = "ipAddress";
    String    IS_REPLICA_ATTRIBUTE                  = "isReplica";
    String    IS_REALTIME_REPLICATION_REPLICA_ATTRIBUTE = "isRealtimeReplicationReplica";
    String    REPLICATION_STATE_ATTRIBUTE           = "replicationState";

    enum REPLICATION_STATE { NORMAL, FAILOVER, UNKNOWN }
    enum OS_TYPE { WINDOWS, LINUX, UNKNOWN, AIX }

    VirtualHost getHost();

    /**
     * Defaults to null, so callers must allow for a VM with no cluster unless an implementation
     * overrides this.
     */
    default VirtualCluster getCluster() {
        return null;
    }

    List<? extends VmVirtualDisk> getVirtualDisks();

    List<? extends Volume> getVirtualVolumes();

    List<? extends VmVirtualNic> getVirtualNics();

    Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers();

    String    getPluginIdentifier();

    List<String> getIpAddresses();

    @Override
    DateTime  getUpdated();

    DateTime  getAdded();

    OS_TYPE   getOsType();

    boolean   isWindowsPlatform();

    REPLICATION_STATE getReplicationState();

    /**
     * Replication state is the only mutable property declared here.
     */
    void      setReplicationState(REPLICATION_STATE replicationState);

    boolean   isReplica();

    boolean   isPoweredOn();

    Boolean   getCbtEnabled();

    boolean   supportsCbt();

    /**
     * Defaults to false, matching the null default of getCluster.
     */
    default boolean isClustered() {
        return false;
    }

    /**
     * Defaults to false, so a job runs without a prior refresh unless an implementation opts in.
     */
    default boolean isRefreshRequiredBeforeJobRun() {
        return false;
    }

}
