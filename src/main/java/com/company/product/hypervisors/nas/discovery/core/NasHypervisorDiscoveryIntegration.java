/*
 * Adapts the NAS discovery services to the generic hypervisor discovery integration. Refresh,
 * remove, orphan refresh and support-info calls are passed to NasDiscoveryService.
 * NasDiscoveryServiceException is rewrapped as HypervisorDiscoveryServiceException so callers see
 * a single exception type. Transporter lookups go to NasDiscoveryItemService. Operations on VMs,
 * hosts, storage, snapshots and networks do not apply to NAS; they throw
 * FeatureNotSupportedException, do nothing, or return null or false. File shares are the only
 * source items accepted for refresh and for full backup space estimates.
 */
package com.company.product.hypervisors.nas.discovery.core;

import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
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
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {
    @Autowired
    private NasDiscoveryService nasDiscoveryService;

    @Autowired
    private NasDiscoveryItemService nasDiscoveryItemService;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo carries the generic request's fields into the NAS request. The discovery item
            // must be a NasDiscoveryItem, or the cast throws ClassCastException.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem((NasDiscoveryItem) request.getDiscoveryItem());

            nasDiscoveryService.refresh(serviceRequest);

        } catch (NasDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // No item is set here, because the service refreshes every discovery item.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            nasDiscoveryService.refreshAll(serviceRequest);
        } catch (NasDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // Items are handled in order. The first item that is not a NasFileShare throws, so
            // file shares before it are already refreshed and those after it are skipped. For
            // example, with [share, other, share] only the first share is refreshed.
            for(SourceItem fileShare : sourceItems){
                if(fileShare instanceof  NasFileShare){
                    nasDiscoveryService.refresh((NasFileShare)fileShare, stopListener);
                } else {
                    throw new  FeatureNotSupportedException();
                }
            }
        } catch (NasDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // NAS source items have no running state, so this always reports false.
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return nasDiscoveryService.canRemove(discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Returns a fixed response with an empty list and a true flag, without asking any service.
        // Transporter dependencies are therefore never checked for NAS discovery items.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Returns null rather than an empty response, so callers must handle null.
        return null;
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The cast requires a NasDiscoveryItem. A HypervisorDiscoveryServiceException from the
            // service is wrapped in a new one, so the original is the cause.
            nasDiscoveryService.remove((NasDiscoveryItem) request.getDiscoveryItem());
        } catch (HypervisorDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * No-op: NAS discovery items have no virtual machines to destroy.
     */
    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {

    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            nasDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (NasDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // Starts as GENERIC and switches to CONNECTION only when Utils classifies the cause as a
        // connection failure. The description comes from the same cause in both cases.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(cause);

        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        }

        return new DescribeExceptionResponse(type, description);
    }

    /**
     * Returns null; NAS has no virtual hosts, and the same holds for the host, cluster and VM
     * lookups below.
     */
    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {

    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {

    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            // The number of discovery items is reported as one HostInfo, with the count placed in
            // the VM count field, an empty hardware version and zero sockets. For example, 3
            // discovery items give a single entry with vmCount 3.
            long count = nasDiscoveryService.getDiscoveryItemCount();
            List<HostInfo> hostInfoList = new ArrayList<HostInfo>(1);
            HostInfo hostInfo = new HostInfo().setHwVersion("").setSocketCount(0).setVmCount((int) count);
            hostInfoList.add(hostInfo);
            return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);
        } catch (Throwable e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {

    }

    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {

    }

    @Override
    public boolean isFullBackupSpaceEstimateSupported(Identifiable sourceItem) {
        // Only file shares support the estimate, which matches the non-null branch of
        // getFullBackupSpaceEstimate.
        return (sourceItem instanceof NasFileShare);
    }

    @Override
    public Long getFullBackupSpaceEstimate(Identifiable sourceItem) {
        // File shares always get an estimate of 0 bytes. Any other item gets null, meaning no
        // estimate.
        if(sourceItem instanceof NasFileShare){
            return 0L;
        }
        return null;
    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
        try {
            // The service result is copied into a new ArrayList to get a List of DiscoveryItem.
            // Any Throwable from the lookup is wrapped.
            return new ArrayList<DiscoveryItem>(nasDiscoveryItemService.getByTransporter(th));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
