package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Discovery operations one hypervisor integration provides; most of them report failures as
 * HypervisorDiscoveryServiceException.
 */
public interface HypervisorDiscoveryIntegration {
    void refresh(RefreshRequest refreshRequest) throws HypervisorDiscoveryServiceException;

    void refreshAll(RefreshAllRequest refreshAllRequest) throws HypervisorDiscoveryServiceException;

    Storage refresh(Storage virtualStorage) throws HypervisorDiscoveryServiceException;

    /**
     * @param virtualMachine
     * @param stoppable
     * @return refreshed item
     */
    VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stoppable) throws HypervisorDiscoveryServiceException;

    void refresh(Collection<SourceItem> sourceItems, StopListener stoppable) throws HypervisorDiscoveryServiceException;

    /**
     * @param virtualMachine
     * @return true if the specified virtual machine exists over source items discovered by this integration.
     */
    boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException;

    /**
     * @param sourceItem
     * @return true if the specified item is running
     */
    boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException;

    /**
     * @param discoveryItem
     * @return check response, which shows if the specified item can be removed, the reason if not
     */
    OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;

    /**
     * @param credential
     * @return check response, which shows if the specified item can be removed, the reason if not
     */
    default OperationCheckResponse canRemove(Credential credential) throws HypervisorDiscoveryServiceException {
        // Unless overridden, this returns null instead of a check response, so callers must cope
        // with a null result.
        return null;
    }

    /**
     * @param cert
     * @return check response, which shows if the specified item can be removed, the reason if not
     */
    default OperationCheckResponse canRemove(Certificate cert) throws HypervisorDiscoveryServiceException {
        // Same null default as the credential overload.
        return null;
    }

    /**
     * @param discoveryItem
     * @return check response, which shows if dependent assigned Transporters can be removed
     */
    OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;
    
    ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;
    
    /**
     * @param removeDiscoveryItemRequest
     * @throws HypervisorDiscoveryServiceException
     */
    void remove(RemoveDiscoveryItemRequest removeDiscoveryItemRequest) throws HypervisorDiscoveryServiceException;

    /**
     * @param destroyVirtualMachineRequest
     * @throws HypervisorDiscoveryServiceException
     */
    void destroyVirtualMachine(DestroyVirtualMachineRequest destroyVirtualMachineRequest) throws HypervisorDiscoveryServiceException;

    /**
     * Refresh all orphaned discovery items and their source items
     *
     * @param stateChangeReason - the cause of the refresh
     * @throws HypervisorDiscoveryServiceException
     */
    void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason) throws HypervisorDiscoveryServiceException;

    /**
     * Unlike the other operations, this declares no checked exception.
     */
    DescribeExceptionResponse describeException(Throwable t);

    VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException;

    /**
     * Gets UUID of virtual host discovery item
     * @param virtualHost
     * @return UUID of virtual host discovery item
     * @throws HypervisorDiscoveryServiceException
     */
    String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException;

    /**
     * Returns contents of the cluster
     * @param virtualCluster
     * @throws HypervisorDiscoveryServiceException
     */
    Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException;

    /**
     * Synchronously changes power state of virtual machine
     *
     * @param changeVmPowerStateRequest
     * @throws HypervisorDiscoveryServiceException
     */
    void changeVmPowerState(ChangeVmPowerStateRequest changeVmPowerStateRequest) throws HypervisorDiscoveryServiceException;

    /**
     * Synchronously refreshes power state of virtual machine.
     *
     * @param virtualMachine
     */
    void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException;

    /**
     * Collect support information for hosts
     */
    CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException;

    /**
     * Do vm snapshot action
     *
     * @param doVmSnapshotActionRequest
     */
    DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest doVmSnapshotActionRequest) throws HypervisorDiscoveryServiceException;

    /**
     * Get discovered vms for DiscoveryItems with given discoveryItemsUuids
     */
    List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest getVirtualMachineRequest) throws HypervisorDiscoveryServiceException;

    /**
     * Destroy virtual networks with provided names that were discovered after the containing DiscoveryItem.
     *
     * @param discoveryItem  DiscoveryItem from which request the names of virtual networks to destroy
     * @param networkNames   networks to destroy
     * @throws HypervisorDiscoveryServiceException
     */
    void destroyNetwork(Identifiable discoveryItem, String networkNames) throws HypervisorDiscoveryServiceException;

    /**
     * @param hostUuid discovered host vid
     * @return HostInfo of the discovered host with the given vid
     * @throws HypervisorDiscoveryServiceException
     */
    HostInfo getHostInfoByVid(String hostUuid) throws HypervisorDiscoveryServiceException;

    /**
     * Argument order is item UUID then VM name, the reverse of isUsedAsTemporaryStorage, which
     * takes the storage name first.
     */
    boolean isUsedAsTemporaryVm(String itemUuid, String virtualMachineName);

    default Set<String> getTemporaryVms() {
        // By default no temporary VMs are reported; the returned set is immutable, so callers must
        // not add to it.
        return Collections.emptySet();
    }

    /**
     * Storage name comes first, then the source item UUID.
     */
    boolean isUsedAsTemporaryStorage(String storageName, String sourceItemUuid);

    /**
     * Sync the mapping of StorageDevices to VmDevices in discovery item with the state of the World
     * by creating new and deleting non-existing corresponding mappings
     * @param discoveryItem
     */
    void refreshStorageDeviceMapping(DiscoveryItem discoveryItem);

    /**
     * Returns discovery items associated with {@code proxyTransporter} or linked to it through transporter assignments.
     *
     * @param proxyTransporter
     * @throws HypervisorDiscoveryServiceException
     */
    default List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        // By default no linked discovery items are reported; the empty list is immutable.
        return Collections.emptyList();
    }

    default int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        // Matches the empty default list of getDiscoveryItemsViaProxyTransporter.
        return 0;
    }

    default List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost transporterHost) throws HypervisorDiscoveryServiceException {
        // Immutable empty list unless overridden.
        return Collections.emptyList();
    }

    /**
     * Returns the snapshot name
     */
    default String getSnapshotName() {
        // Null when the integration defines no snapshot name.
        return null;
    }

    default boolean isFullBackupSpaceEstimateSupported(Identifiable sourceItem) {
        return false;
    }

    default Long getFullBackupSpaceEstimate(Identifiable sourceItem) throws HypervisorDiscoveryServiceException {
        // Null means no estimate; by default isFullBackupSpaceEstimateSupported also returns
        // false, so the two agree for integrations that override neither.
        return null;
    }

    /**
     * Estimates full backup size in bytes from allocated size, falling back to capacity.
     */
    static long estimateVirtualMachineFullBackupSpace(VirtualMachine vm) {
        // Allocated size is preferred; capacity is only the fallback.
        Long sizeKb = vm.getAllocatedKb();
        // The NO_DATA sentinel counts as missing, so capacity is used instead; if capacity is also
        // null the result below is 0.
        if (sizeKb == null || sizeKb.longValue() == CommonConstants.NO_DATA) {
            sizeKb = vm.getCapacityKb();
        }

        // Converts KB to bytes, e.g. 2048 KB gives 2,097,152 bytes; a null, zero or negative size
        // yields 0 rather than an exception.
        return sizeKb != null && sizeKb > 0 ? sizeKb * 1024 : 0;
    }
}
