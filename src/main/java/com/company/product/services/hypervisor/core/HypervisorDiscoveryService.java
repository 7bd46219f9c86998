package com.company.product.services.hypervisor.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHypervisorHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachineTenantRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.event.HypervisorRefreshCompletedEvent;
import com.company.product.services.hypervisor.core.event.HypervisorRefreshFailedEvent;
import com.company.product.services.hypervisor.core.event.HypervisorRefreshStartedEvent;
import com.company.product.services.hypervisor.core.exception.HypervisorVmIsRunningException;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.core.operation.LockSourceItemForProcessingOperation;
import com.company.product.services.hypervisor.core.operation.ManageStateOperation;
import com.company.product.services.hypervisor.core.operation.RefreshSourceItemOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service object used for hypervisor management operations
 */
@Service
public class HypervisorDiscoveryService implements TenantLifecycleAware {
    /**
     * Object type integrations use to serialize object they need
     */
    public enum SERIALIZED_OBJECT_TYPE {
        /**
         * The enum name, via toString(), is what is stored as the integration object type. Virtual
         * machine volatile objects always use GENERIC.
         */
        PLUGIN_OBJECT,
        GENERIC
    }

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LockSourceItemForProcessingOperation lockSourceItemForProcessingOperation;

    @Autowired
    private ManageStateOperation manageStateOperation;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    @Autowired
    private RefreshSourceItemOperation refreshSourceItemOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Tenant local variable object for refresh all lock manager.
     */
    private final TenantLocal<ReentrantLock> REFRESH_ALL_LOCK = new TenantLocal<ReentrantLock>() {
        // Each tenant gets its own lock, so refresh-all runs in different tenants never block each
        // other.
        protected ReentrantLock initialValue() {
            return new ReentrantLock();
        }
    };

    /**
     * removes tenant specific objects of disabled tenant.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // This drops the disabled tenant's lock. If the tenant is used again, the next get()
        // starts it with a fresh, unlocked lock.
        REFRESH_ALL_LOCK.remove();
    }

    /**
     * refresh orphan discovery items.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        // Each integration is handled on its own. A failure in one is alerted and does not stop
        // the others.
        IntegrationHolder<HypervisorDiscoveryIntegration> integrations =
                integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
        for (HypervisorDiscoveryIntegration integration : integrations.getIntegrations()) {
            try {
                integration.refreshOrphanedDiscoveryItems(reason);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Default source item refresh service call.
     *
     * @param request request object for refresh
     * @throws HypervisorDiscoveryServiceException thrown if an error occurred.
     */
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        // The integration is chosen from the hv type of the request's discovery item.
        getIntegration(request.getDiscoveryItem()).refresh(request);
    }

    /**
     * Service call to refresh all source entities sitting in management system
     *
     * @param request request object.
     */
    public void refreshAll(final RefreshAllRequest request) {
        if (request.isAsync()) {
            // In async mode the refresh is queued under the system account and this method returns
            // at once. The lock check happens later inside the task, so a queued run can still end
            // as a no-op.
            taskExecutorService.queue(Lang.get("services.discovery.refresh.all.task"),
                    BasicAccountInfo.createSystem(), factory -> {
                        doRefreshAll(request);
                        return;
                    });
        } else {
            doRefreshAll(request);
        }
    }

    /**
     * Method starts refresh all source entities for all hvTypes.
     */
    private void doRefreshAll(RefreshAllRequest request) {
        // Only one refresh-all runs at a time per tenant. A call that finds the lock already held
        // returns at once and refreshes nothing; it does not wait or queue behind the running one.
        ReentrantLock lock = REFRESH_ALL_LOCK.get();
        if (!lock.tryLock()) {
            return;
        }

        try {
            // The copy is forced to synchronous so the integrations do their work while this lock
            // is held. The caller's request keeps its own async flag.
            final RefreshAllRequest serviceRequest = request.copyTo(new RefreshAllRequest());
            serviceRequest.setAsync(false);

            IntegrationHolder<HypervisorDiscoveryIntegration> integrations =
                    integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
            // Only HypervisorDiscoveryServiceException is alerted and skipped so the next hv type
            // still runs. Any other exception leaves the loop and skips the remaining
            // integrations, and the finally block still releases the lock.
            for (HypervisorDiscoveryIntegration integration : integrations.getIntegrations()) {
                try {
                    integration.refreshAll(serviceRequest);
                } catch (HypervisorDiscoveryServiceException e) {
                    //Alert and go to next HvType
                    alerter.error(e);
                }
            }
        } finally {
            // This is reached only after tryLock succeeded, so the thread always releases a lock
            // it holds.
            lock.unlock();
        }
    }

    /**
     * Refresh the virtual machine
     *
     * @param virtualMachine virtual machine we wish to refresh. Does not need to be attached
     * @param stopListener   stop listener
     * @return reattached virtual machine
     * @throws HypervisorDiscoveryServiceException throw if an error occurred.
     */
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        HypervisorDiscoveryIntegration integration = getIntegration(virtualMachine);

        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(virtualMachine);

        // A VM assigned to a tenant is refreshed through its master copy. The master VM is
        // refreshed first as master system, and the result is then pushed into the tenant
        // inventory.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() &&
                MultiTenantUtils.isAssignedVirtualMachine(virtualMachine)) {

            // vid, class, id and tenant UUID are all read here, before runAsMasterSystem switches
            // context, so tenantUuid names the caller's tenant and not the master.
            final String vid = ((CanAssignToTenant) virtualMachine).getMasterTenantVid();
            final Class clazz = InventoryTypeService.getTypeInfoFromVid(vid).getClazz();
            final Long id = InventoryTypeService.getIdFromVid(vid);
            final String tenantUuid = MultitenancyInfoService.getTenantIdentifier();

            try {
                new RunAsClosure() {
                    public <T> T execute() throws Exception {
                        VirtualMachine vm = (VirtualMachine) gr.get(clazz, id);
                        integration.refresh(vm, stopListener);
                        return null;
                    }
                }.runAsMasterSystem();
            } catch (HypervisorDiscoveryServiceException e) {
                throw e;
            } catch (Throwable t) {
                throw new HypervisorDiscoveryServiceException(t);
            }

            try {
                new RunAsClosure() {
                    public <T> T execute() throws Exception {
                        tenantInventoryDiscoverService.refreshVm(new RefreshVirtualMachineTenantRequest()
                                .setMasterVidVm(vid)
                                .setTenantUuid(tenantUuid)
                                .setHvType(typeInfo.getHvType()));
                        return null;
                    }
                }.runAsMasterSystem();
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
                throw e;
            } catch (Throwable t) {
                alerter.error(t);
                throw new HypervisorDiscoveryServiceException(t);
            }

            // The caller gets its own tenant-side VM reattached, not the master VM that was
            // refreshed.
            return gr.reattach(virtualMachine);
        }
        // VMs that are not tenant-assigned, or any VM when multitenancy is off, go straight to
        // their integration.
        return integration.refresh(virtualMachine, stopListener);
    }

    /**
     * Quick lookup method for ip addresses, read from the reattached virtual machine
     *
     * @param virtualMachine vm for which ip addresses are requested.
     * @return List of ip addresses.
     * @throws Exception throw if an error occurred.
     */
    public List<String> getIpAddresses(final VirtualMachine virtualMachine) throws Exception {

        // The IP address collection is initialized inside readAndReturn because the returned list
        // is used by the caller after the closure has ended.
        return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            public <T> T execute() throws Exception {
                VirtualMachine vmInner = gr.reattach(virtualMachine);
                // Initialize the collection before it leaves the read so the caller can iterate it
                // later.
                gr.initialize(vmInner.getIpAddresses());
                return (T) vmInner.getIpAddresses();
            }
        });
    }

    /**
     * Default source item refresh service call for multiple source items.
     *
     * @param request request object for refresh
     * @throws HypervisorDiscoveryServiceException If an issue occurred
     */
    public void refresh(RefreshSourceItemsRequest request) throws HypervisorDiscoveryServiceException {
        // A null or empty list returns without sending any started, completed or failed event.
        if (CollectionUtils.isNullOrEmpty(request.getSourceItems())) {
            return;
        }

        // Elapsed time is in milliseconds from just before the started event. For example, a start
        // at 1000 and a failure at 1350 report 350 on the failed event.
        long start = System.currentTimeMillis();

        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new HypervisorRefreshStartedEvent(request.getJob()));
        try {
            refreshSourceItemOperation.refresh(request);
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new HypervisorRefreshCompletedEvent(request.getJob(),
                    System.currentTimeMillis() - start));
        } catch (Throwable t) {
            // A failed event is always sent before the error goes back up. Rethrowing a Throwable
            // compiles because the try block can only throw HypervisorDiscoveryServiceException or
            // unchecked exceptions.
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new HypervisorRefreshFailedEvent(request.getJob(),
                    System.currentTimeMillis() - start));
            throw t;
        }
    }

    /**
     * Refresh a storage object
     *
     * @param storage can be managed or unmanaged
     * @return storage attached and refreshed
     * @throws HypervisorDiscoveryServiceException thrown if an error occurred.
     */
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        return getIntegration(storage).refresh(storage);
    }

    /**
     * Refreshes the host through the integration for its hv type. An unsupported type raises
     * FeatureNotSupportedException.
     */
    public VirtualHost refresh(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return getIntegration(host).refresh(host);
    }

    /**
     * Returns the discovery item vid of a host. Note should not persist this.
     *
     * @param host host whose discovery item vid is extracted.
     * @return vid in string.
     * @throws HypervisorDiscoveryServiceException throws if an error occurred.
     */
    public String getDiVidFromHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return getIntegration(host).getDiFromVirtualHost(host);
    }

    /**
     * Simple check to see if a virtual machine exists
     *
     * @param virtualMachine vm whose existence is checked.
     * @return true if vm exists.
     * @throws HypervisorDiscoveryServiceException throw if an error occurred.
     */
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualMachine).exists(virtualMachine);
    }

    /**
     * Checks to see if a virtual machine is running
     *
     * @param virtualMachine vm whose running property is checked.
     * @return true if vm is running.
     * @throws HypervisorDiscoveryServiceException throw if an error occurred.
     */
    public boolean isRunning(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualMachine).isRunning(virtualMachine);
    }

    /**
     * Can this item be removed
     *
     * @param discoveryItem the item we wish to remove
     * @return can remove item
     * @throws HypervisorDiscoveryServiceException if an error occurred.
     */
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return getIntegration(discoveryItem).canRemove(discoveryItem);
    }

    /**
     * Can the dependent transporters be removed
     *
     * @param discoveryItem the discovery item we wish to remove
     * @return Can remove dependent transporters
     * @throws HypervisorDiscoveryServiceException if an error occurred.
     */
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return getIntegration(discoveryItem).canRemoveDependentTransporters(discoveryItem);
    }

    /**
     * return assigned transporters
     *
     * @param discoveryItem the discovery item we wish to get transporters for
     * @return Transporters assigned to this item
     * @throws HypervisorDiscoveryServiceException if an error occurred.
     */
    public ListTransporterHostResponse getAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return getIntegration(discoveryItem).getDependentAssignedTransporters(discoveryItem);
    }

    /**
     * remove a discovery item
     *
     * @param request request object with the discovery item to remove
     * @throws HypervisorDiscoveryServiceException Throws exception in all cases where there is an issue
     */
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getDiscoveryItem()).remove(request);
    }

    /**
     * Destroy a virtual machine
     *
     * @param request contains vm to delete
     * @throws HypervisorDiscoveryServiceException throw if an error occurred.
     * @throws HypervisorVmIsRunningException      throw if vm is in running state.
     */
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException,
            HypervisorVmIsRunningException {
        SourceItem sourceItem = request.getVirtualMachine();
        HypervisorDiscoveryIntegration integration = getIntegration(sourceItem);
        // If the running state cannot be read, it stays false and the VM is destroyed anyway. Only
        // a confirmed running VM blocks the destroy.
        boolean isRunning = false;
        try {
            isRunning = integration.isRunning(sourceItem);
        } catch (HypervisorDiscoveryServiceException t) {
            // An error occur trying to get the running state, alert and try to delete the VM.
            alerter.error(t);
        }
        if (isRunning) {
            throw new HypervisorVmIsRunningException(Lang.get("services.discovery.destroy.running",
                    sourceItem.getName()));
        } else {
            integration.destroyVirtualMachine(request);
        }
    }

    /**
     * Describe the exception and translate to something easier to read for the users
     *
     * @param cause the exception that occurred
     * @return Exception with simple message
     */
    public DescribeExceptionResponse describeException(Identifiable relatedItem, Throwable cause) {
        return getIntegration(relatedItem).describeException(cause);
    }

    /**
     * Attach an alert to an inventory item.
     *
     * @param discoveryItem discovery item who state is to be updated.
     * @param alert         alert object to be attached.
     * @throws HypervisorDiscoveryServiceException throw if an error occurred.
     */
    public void attachAlert(DiscoveryItem discoveryItem, Alert alert) throws HypervisorDiscoveryServiceException {
        manageStateOperation.attachAlert(discoveryItem, alert);
    }

    /**
     * The setProgress method will update the progress of an inventory item
     *
     * @param discoveryItem Inventory item for which progress will be set
     * @param progress      progress value
     * @throws HypervisorDiscoveryServiceException throw if an error occurred.
     */
    public void setProgress(DiscoveryItem discoveryItem, Integer progress) throws HypervisorDiscoveryServiceException {
        manageStateOperation.setProgress(discoveryItem, progress);
    }

    /**
     * Locks a source item for processing
     *
     * @param request Request object containg run information
     * @return A lock container which is active and can be closed by the item that locked the resource
     * @throws HypervisorDiscoveryServiceException If an error occurred
     */
    public LockContainer lockSourceItemForProcessing(LockSourceItemForProcessingRequest request) throws HypervisorDiscoveryServiceException {
        return lockSourceItemForProcessingOperation.run(request);
    }

    /**
     * Service call to list the contents of a cluster.
     *
     * @param virtualCluster virtual cluster to be listed.
     * @return collection of virtual host.
     * @throws HypervisorDiscoveryServiceException throw if an error occurred.
     */
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster)
            throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualCluster).getClusterContents(virtualCluster);
    }

    /**
     * Run change vm power state service call, then refresh the vm power state.
     *
     * @param request request object for the power state change
     * @throws HypervisorDiscoveryServiceException If an error occurred.
     */
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        // A failed power state change propagates. A failure of the follow-up state refresh is only
        // alerted, because the change itself has already been applied.
        getIntegration(request.getVirtualMachine()).changeVmPowerState(request);
        try {
            refreshVmPowerState(request.getVirtualMachine(), null);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Refresh the state of the virtual machine
     *
     * @param virtualMachine virtual machine whose state is being refreshed.
     * @param proxyTransporter transporter to use for the operation
     * @throws HypervisorDiscoveryServiceException If an error occurred.
     */
    public void refreshVmPowerState(final VirtualMachine virtualMachine, TransporterHost proxyTransporter)
            throws HypervisorDiscoveryServiceException {
        // Only the VM is passed to the integration.
        getIntegration(virtualMachine).refreshVmPowerState(virtualMachine);
    }

    /**
     * Collect support information for hypervisor hosts
     *
     * @return Response containing collected support information data
     */
    public CollectSupportInformationForHypervisorHostsResponse collectSupportInformationForHypervisorHosts() {
        IntegrationHolder<HypervisorDiscoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);

        Map<CommonConstants.HvType, List<HostInfo>> hypervisorToHostMap = new HashMap<>();
        // A failing integration is alerted and left out of the map, so the response may cover only
        // some hv types. The keys are cast to HvType, so every integration key must be one.
        for (Enum hvType : integrations.getIntegrationKeys()) {
            try {
                CollectSupportInformationForHostsResponse response = integrations.get(hvType).collectSupportInformationForHosts();
                hypervisorToHostMap.put((CommonConstants.HvType) hvType, response.getHostInfoList());
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

        return new CollectSupportInformationForHypervisorHostsResponse(hypervisorToHostMap);
    }

    /**
     * Determines if the Virtual Machine is accessible by the configured credentials in the connector configuration.
     *
     * @param virtualMachine virtual machine instance whose accessibility check, if performs a reattach for the same.
     * @return boolean Indicating if Virtual Machine is accessible by the configured credentials in the connector
     * configuration
     * @throws HypervisorDiscoveryServiceException throw if an error occurred.
     */
    public boolean isAccessible(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // The closure's Boolean is unboxed here. Any exception from the read, including the
            // reattach, is wrapped into HypervisorDiscoveryServiceException.
            return (boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
                public <T> T execute() throws Exception {
                    final VirtualMachine localVirtualMachine = gr.reattach(virtualMachine);
                    Boolean isAccessible = localVirtualMachine.isAccessible();
                    return (T) isAccessible;
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Perform snapshot action.
     *
     * @param request request object for the snapshot action
     * @return DoVmSnapshotActionResponse response <code>DoVmSnapshotActionResponse</code>
     * @throws HypervisorDiscoveryServiceException If an error occurred.
     */
    public DoVmSnapshotActionResponse doSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        return getIntegration(request.getVirtualMachine()).doVmSnapshotAction(request);
    }

    /**
     * Fetch vms
     *
     * @param request request object for vm get
     * @return List of vm's
     * @throws HypervisorDiscoveryServiceException If an error occurred.
     */
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        // The integration is selected by the hv type in the request, not from an inventory object.
        return getIntegration(request.getHvType()).getVirtualMachines(request);
    }

    /**
     * Destroy virtual network
     *
     * @param targetLu      logical unit on which network need to be deleted.
     * @param networkUuid   network to be deleted.
     * @throws HypervisorDiscoveryServiceException If an error occurred.
     */
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        getIntegration(targetLu).destroyNetwork(targetLu, networkUuid);
    }

    /**
     * Extracts information about the relevant source items from a source side object to perform
     * the operation required.  You for instance, give it a virtual machine and it will figure out the hv type
     * and give you back the integration that manages that virtual machine
     *
     * @param source discovery item whose integration is fetched.
     * @return HypervisorDiscoveryIntegration that manages the input source.
     */
    private HypervisorDiscoveryIntegration getIntegration(Object source) {
        // The hv type of any inventory object decides which integration handles it.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(source);
        return getIntegration(typeInfo.getHvType());
    }


    /**
     * Return the hypervisor integration
     */
    private HypervisorDiscoveryIntegration getIntegration(CommonConstants.HvType hvType) {
        HypervisorDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(hvType);
        // An hv type with no registered integration raises FeatureNotSupportedException. It is
        // unchecked, so it passes through public methods that declare only
        // HypervisorDiscoveryServiceException.
        if (integration == null) {
            throw new FeatureNotSupportedException("source type not supported");
        } else {
            return integration;
        }
    }

    /**
     * Creates volatile object for a virtual machine.
     */
    public void createVirtualMachineVolatileObject(VirtualMachine virtualMachine) throws VolatileObjectServiceException {
        // The VM must already have an id, since its string form is the object identifier. The
        // volatile object is always recorded with the GENERIC integration object type.
        ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                .setHvType(virtualMachine.getHvType())
                .setIntegrationObjectType(SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setObjectType(InventoryTypeService.getTypeInfo(virtualMachine).getType())
                .setObjectIdentifier(virtualMachine.getId().toString())
                .setObjectName(virtualMachine.getName());
        volatileObjectService.create(createRequest);

    }

    /**
     * Reports removal of a virtual machine.
     */
    public void reportRemovalVirtualMachineVolatileObject(VirtualMachine virtualMachine) throws VolatileObjectServiceException {
        // hvType, integration object type, object type and identifier are built exactly as in
        // createVirtualMachineVolatileObject, so the removal refers to the same object.
        ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                .setHvType(virtualMachine.getHvType())
                .setIntegrationObjectType(SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setObjectType(InventoryTypeService.getTypeInfo(virtualMachine).getType())
                .setObjectIdentifier(virtualMachine.getId().toString());
        volatileObjectService.reportRemoval(removeRequest);
    }

    /**
     * Check if a virtual disk is used in hot add backup
     *
     * @param vm hot add backup vm.
     * @param vd virtual disk that need to be checked.
     * @return true if virtual disk is used in hot add.
     */
    public boolean isUsedInHotAdd(VirtualMachine vm, VmVirtualDisk vd) {
        // The disk's inventory type limits the lookup to volatile objects of that disk type.
        HasTypeId diskType = InventoryTypeService.getTypeInfoFromInstance(vd).getType();
        return isUsedInHotAdd(vm, diskType, vd.getDiskIdentifier());
    }

    /**
     * Checks if volatile objects of the given disk type exist for the hot add vm.
     *
     * @param vm Hot Add backup vm.
     * @return true if virtual disk is used.
     */
    private boolean isUsedInHotAdd(VirtualMachine vm, HasTypeId diskType, String diskIdentifier) {

        // A VM without an id is treated as not using the disk, and no volatile object lookup is
        // made.
        if (vm.getId() == null) {
            return false;
        }

        boolean isUsedInHotAdd = false;
        try {
            GetVolatileObjectsRequest request = new GetVolatileObjectsRequest()
                    .setParent(vm)
                    .setParentIdentifier(vm.getPluginIdentifier())
                    .setObjectTypes(CollectionUtils.arl(diskType));
            List<VolatileObjectShortInfo> voList = volatileObjectService.getParentVolatileObjectInfo(request);
            // Any volatile object of this disk type under the VM counts as use. A failed lookup is
            // alerted and reported as not used.
            isUsedInHotAdd = !voList.isEmpty();
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
        return isUsedInHotAdd;
    }

    /**
     * Check whether a virtual machine is a temporary attach vm
     *
     * @param hvType type of virtual machine.
     * @param vmName vm name which is checked.
     * @param vmId   id of the vm.
     */
    public boolean isUsedAsTemporaryVm(CommonConstants.HvType hvType, String vmName, String vmId) {
        HypervisorDiscoveryIntegration integration = getIntegration(hvType);
        return integration.isUsedAsTemporaryVm(vmName, vmId);
    }

    /**
     * Returns the temporary VM set reported by the integration for this hv type. An unsupported
     * type raises FeatureNotSupportedException.
     */
    public Set<String> getTemporaryVms(CommonConstants.HvType hvType) {
        HypervisorDiscoveryIntegration integration = getIntegration(hvType);
        return integration.getTemporaryVms();
    }


    /**
     * Check if a repository is used as a temporary accessing storage
     */

    public boolean isUsedAsTemporaryStorage(CommonConstants.HvType hvType, String storageName, String storageId) {
        // The answer comes entirely from the integration for the given hv type.
        HypervisorDiscoveryIntegration integration = getIntegration(hvType);
        return integration.isUsedAsTemporaryStorage(storageName, storageId);
    }

    /**
     * Rescans the storage snapshot mapping for the item's hv type. Any failure is only alerted and
     * never reaches the caller, including when no storage snapshot integration exists for that
     * type.
     */
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
            StorageSnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(typeInfo.getHvType());
            integration.scanMapping(discoveryItem);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes the storage snapshot mapping for the item's hv type. As with the rescan, any failure
     * is only alerted.
     */
    public void removeStorageDeviceMapping(DiscoveryItem discoveryItem) {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
            StorageSnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(typeInfo.getHvType());
            integration.removeMapping(discoveryItem);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns the list of DiscoveryItems which has selected transporter as a proxy transporter
     *
     * @param th Transporter on which discovery items are fetched.
     * @return List of discovery items which are using the same.
     */
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
        try {
            List<DiscoveryItem> discoveryItems = new ArrayList<>();
            // A transporter that is not a proxy yields an empty list without asking any
            // integration.
            if (th.getIsProxyTransporter()) {
                IntegrationHolder<HypervisorDiscoveryIntegration> integrationHolder =
                        integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
                for (HypervisorDiscoveryIntegration integration : integrationHolder.getIntegrations()) {
                    discoveryItems.addAll(integration.getDiscoveryItemsViaProxyTransporter(th));
                }
            }
            return discoveryItems;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Counts the discovery items, summed over all integrations, that use this transporter as a
     * proxy. The result is 0 for a non-proxy transporter, and any failure is wrapped.
     */
    public int getDiscoveryItemsViaProxyTransporterCount(TransporterHost th) throws HypervisorDiscoveryServiceException {
        try {
            int count = 0;
            if (th.getIsProxyTransporter()) {
                IntegrationHolder<HypervisorDiscoveryIntegration> integrationHolder =
                        integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
                for (HypervisorDiscoveryIntegration integration : integrationHolder.getIntegrations()) {
                    count += integration.countDiscoveryItemsViaProxyTransporter(th);
                }
            }
            return count;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Returns the list of discovery items that are using selected transporter.
     *
     * @param th TransporterHost which is using by discovery items
     * @return discovery items which are using selected transporter
     */
    public List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
        // Unlike the proxy lookup, every integration is asked whatever the transporter's proxy
        // flag, and results are concatenated in integration order.
        try {
            List<DiscoveryItem> discoveryItems = new ArrayList<>();
            IntegrationHolder<HypervisorDiscoveryIntegration> integrationHolder =
                    integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
            for (HypervisorDiscoveryIntegration integration : integrationHolder.getIntegrations()) {
                discoveryItems.addAll(integration.getDiscoveryItemsUsingTransporter(th));
            }
            return discoveryItems;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Returns the snapshot name used by the integration of the given hv type.
     */
    public String getSnapshotName(CommonConstants.HvType hvType) {
        // An hv type with no integration raises FeatureNotSupportedException instead of returning
        // a name.
        return getIntegration(hvType).getSnapshotName();
    }
}
