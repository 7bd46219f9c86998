/*
 * Adapts the generic hypervisor discovery contract to the VME discovery and transporter services.
 * Most calls check or cast the generic item to its VME model type, delegate to
 * VmeDiscoveryService, and rewrap VmeDiscoveryServiceException as
 * HypervisorDiscoveryServiceException. Transporter-related operations first fetch the transporters
 * bound to a discovery item through VmeTransporterHostService, then pass each one to
 * TransporterService for a removal check or an actual removal. Inventory lookups go through the
 * resolver field, either by reattaching an entity or by running a closure via readAndReturn.
 * Several operations are unsupported and throw FeatureNotSupportedException or return fixed
 * values.
 */
package com.company.product.hypervisors.vme.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.plugin.VmePluginDtoHelperService;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostService;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostServiceException;
import com.company.product.hypervisors.vme.util.VmeUtils;
import com.company.product.libs.vme.exception.AccessForbiddenException;
import com.company.product.libs.vme.exception.AuthInvalidException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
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
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose only state is the five injected collaborators, so calls share nothing
 * beyond those services.
 */
@Component
public class VmeHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private VmeDiscoveryService vmeDiscoveryService;
    @Autowired
    private VmeTransporterHostService vmeTransporterHostService;
    @Autowired
    private VmePluginDtoHelperService vmePluginDtoHelperService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private GenericResolver gr;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the common request fields into the VME-specific request, and the
            // discovery item is then set explicitly; a non-VME item fails the cast with
            // ClassCastException, which is not wrapped because only VmeDiscoveryServiceException
            // is caught.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((VmeDiscoveryItem) request.getDiscoveryItem());
            vmeDiscoveryService.refresh(serviceRequest);
        } catch (VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }

    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Same translation as the single-item refresh, but no discovery item is carried over.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            vmeDiscoveryService.refreshAll(serviceRequest);
        } catch (VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }

    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // No try block here, so a failed cast or any runtime exception reaches the caller
        // unwrapped.
        return vmeDiscoveryService.canRemove((VmeDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<TransporterHost> transporters = vmeTransporterHostService.getTransportersByDi((VmeDiscoveryItem) discoveryItem);
            // With no dependent transporters there is nothing to block removal, so the response
            // allows it: an empty list, null, and canProceed set to true.
            if (transporters.isEmpty()) {
                return new OperationCheckResponse(Collections.emptyList(), null, true);
            }
            // Computed once for the discovery item and passed unchanged to every per-transporter
            // check.
            boolean fromMasterTenant = MultiTenantUtils.isAssignedDiscoveryItem(discoveryItem);
            OperationCheckResponse result = null;
            for (TransporterHost th : transporters) {
                // A fresh skip list is built for each transporter from the VIDs of that
                // transporter's own VME hosts, so one transporter's hosts never appear in
                // another's check.
                List<String> skippedVidList = new ArrayList<>();
                for (VmeHost vmeHost : vmeTransporterHostService.getVmeHosts(th)) {
                    skippedVidList.add(InventoryTypeService.toVid(vmeHost));
                }
                result = transporterService.canRemove(new CanRemoveTransporterRequest()
                        .setTransporterHost(th).setSkippedVidList(skippedVidList).setFromMasterTenant(fromMasterTenant));
                // The first blocking response is returned immediately; if every check passes, the
                // last transporter's response is returned. With three transporters where the
                // second refuses, the second response is returned and the third is never checked.
                if (!result.isCanProceed()) {
                    return result;
                }
            }
            return result;
        } catch (Throwable t) {
            // Catching Throwable wraps every failure, including a bad cast and errors, into the
            // discovery exception.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        try {
            List<TransporterHost> transportersByDi = vmeTransporterHostService.getTransportersByDi((VmeDiscoveryItem) discoveryItem);
            // Only transporters that pass the assigned-transporter check contribute, and what is
            // returned for each is its master-tenant VID rather than its own identifier.
            List<String> collect = transportersByDi.stream().filter(MultiTenantUtils::isAssignedTransporter)
                    .map(TransporterHost::getMasterTenantVid).collect(Collectors.toList());
            return new ListTransporterHostResponse(collect);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Transporter removal runs before the discovery item is removed; if any removal
            // throws, the loop stops and the discovery item stays in place.
            if (request.isRemoveTransporter()) {
                List<TransporterHost> transporters = vmeTransporterHostService.getTransportersByDi((VmeDiscoveryItem) request.getDiscoveryItem());
                for (TransporterHost host : transporters) {
                    // The destroy flag mirrors the request's uninstall option, and async is
                    // switched off on each request before it is handed to the transporter service.
                    RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(host)
                            .setDestroy(request.isUninstallTransporter());
                    removeTransporterRequest.setAsync(false);
                    transporterService.remove(removeTransporterRequest);
                }
            }
            // Reached only when transporter removal was not requested or every removal call
            // returned without throwing.
            vmeDiscoveryService.remove((VmeDiscoveryItem) request.getDiscoveryItem());
        } catch (TransporterServiceException | VmeTransporterHostServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            vmeDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // GENERIC is the fallback; the connection test runs first, so an exception that matches
        // both the connection and authorization tests is reported as CONNECTION.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        if (Utils.isConnectionException(cause) || VmeUtils.isManagerUnavailable(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (isAuthorizationException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(type, Utils.getDescription(cause));
    }

    @Transactional(readOnly = true)
    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            // Any other host type throws FeatureNotSupportedException, which the catch below wraps
            // like every other failure.
            if (virtualHost instanceof VmeHost) {
                // The host is reattached and its discovery item read inside this read-only
                // transaction; the VID returned is that of the discovery item, not of the host.
                VmeHost host = (VmeHost) gr.reattach(virtualHost);
                return InventoryTypeService.toVid(host.getDiscoveryItem());
            }
            throw new FeatureNotSupportedException();
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        // Returns an empty list for every cluster.
        return Collections.emptyList();
    }

    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        try {
            // The whole lookup runs inside a readAndReturn closure and yields null either when the
            // VID does not resolve to a VME virtual machine or when that machine has no host.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Identifiable item = InventoryUtils.get(gr, vid);
                    if (!(item instanceof VmeVirtualMachine)) {
                        return null;
                    }
                    VmeVirtualMachine vm = (VmeVirtualMachine) item;
                    VmeHost host = vm.getHost();
                    if (host == null) {
                        return null;
                    }
                    // The host DTO is enriched with the transporter found on that host and with
                    // the VM's external ID as its domain name; the result is returned through an
                    // unchecked cast to T.
                    TransporterHost th = vmeTransporterHostService.getTransporterOnVmeHost(host);
                    return (T) vmePluginDtoHelperService.toPluginType(host)
                            .setTransporterHostInfo(PluginDtoHelperService.toPluginType(gr, th))
                            .setVmDomainName(vm.getExternalId());
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // Returns false for any name and ID.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        // Returns false for any name and ID.
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        // No-op for every discovery item.
        return;
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        // VME storage is returned unchanged without contacting any service; other storage types
        // get FeatureNotSupportedException thrown directly, without wrapping.
        if (storage instanceof VmeStorage) {
            return storage;
        }
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // This exception is thrown inside the try but is not a caught type, so it reaches the
            // caller unwrapped.
            if (!(virtualMachine instanceof VmeVirtualMachine)) {
                throw new FeatureNotSupportedException();
            }

            return vmeDiscoveryService.refresh((VmeVirtualMachine) virtualMachine, stopListener);
        } catch (VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // Every item is checked before anything is delegated, so a mixed collection fails
            // without refreshing any item; for example, a VME machine followed by another type
            // throws at the second item and nothing is refreshed. That check is what makes the raw
            // Collection cast below hold.
            for (SourceItem vm : sourceItems) {
                if (!(vm instanceof VmeVirtualMachine)) {
                    throw new FeatureNotSupportedException();
                }
            }
            // The raw cast passes the same collection on as VME machines, which holds only because
            // of the loop above.
            vmeDiscoveryService.refresh((Collection) sourceItems, stopListener);
        } catch (Throwable t) {
            // Catching Throwable also wraps the unsupported-type exception thrown in the loop.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // As in the single-machine refresh, the unsupported-type exception escapes unwrapped
            // because only VmeDiscoveryServiceException is caught.
            if (!(virtualMachine instanceof VmeVirtualMachine)) {
                throw new FeatureNotSupportedException();
            }

            return vmeDiscoveryService.exists((VmeVirtualMachine) virtualMachine);
        } catch (VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // Unlike refresh and exists, the unsupported-type case is wrapped in the discovery
        // exception here.
        if (!(sourceItem instanceof VmeVirtualMachine)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        try {
            return vmeDiscoveryService.isRunning((VmeVirtualMachine) sourceItem);
        } catch (VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        SourceItem sourceItem = request.getVirtualMachine();
        // The type check happens outside the try, and its failure is wrapped explicitly, as in
        // isRunning.
        if (!(sourceItem instanceof VmeVirtualMachine)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        try {
            vmeDiscoveryService.destroyVirtualMachine((VmeVirtualMachine) sourceItem);
        } catch (VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }


    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            // A non-VME host throws FeatureNotSupportedException, which is not caught and so
            // propagates unwrapped.
            if (!(virtualHost instanceof VmeHost)) {
                throw new FeatureNotSupportedException();
            }

            return vmeDiscoveryService.refresh((VmeHost) virtualHost);
        } catch (VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        // Power state changes are unsupported; the exception is thrown directly, not wrapped.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Refreshing power state is unsupported and throws without wrapping.
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            // Host support information comes entirely from the discovery service; only its own
            // exception type is wrapped.
            return vmeDiscoveryService.collectSupportInformationForHosts();
        } catch(VmeDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        // Snapshot actions are unsupported and throw without wrapping.
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        // Listing virtual machines through this request is unsupported and throws without
        // wrapping.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        // Network destruction is unsupported for every target and UUID.
        throw new FeatureNotSupportedException();
    }

    private boolean isAuthorizationException(Throwable cause) {
        // Both the thrown exception and its root cause are tested, so an auth failure wrapped in
        // another exception is still classed as AUTHORIZATION; intermediate causes between the two
        // are not inspected.
        Throwable root = Utils.getRootCause(cause);
        return cause instanceof AuthInvalidException || cause instanceof AccessForbiddenException
                || root instanceof AuthInvalidException || root instanceof AccessForbiddenException;
    }
}
