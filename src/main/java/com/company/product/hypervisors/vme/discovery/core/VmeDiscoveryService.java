/*
 * Serves as the Spring facade for VME discovery, handing each request to an injected operation
 * bean and reporting configuration counts through ConfigurationInfoIntegration. Create, update,
 * the request-based refreshes, the VM refreshes and support collection wrap any failure in
 * VmeDiscoveryServiceException. The other methods let exceptions pass through unchanged. Refreshes
 * of one or all discovery items can run in the caller's thread or be queued on
 * TaskExecutorService, where completion is reported through the request's success and failure
 * callbacks instead of by return or exception.
 */
package com.company.product.hypervisors.vme.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.discovery.core.call.CreateVmeDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vme.discovery.core.call.UpdateVmeDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.vme.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.vme.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.vme.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.vme.discovery.core.operations.RefreshVmeHostOperation;
import com.company.product.hypervisors.vme.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-based scoped proxy is what callers receive, so the Transactional annotations below
 * take effect only on calls that arrive through that proxy.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VmeDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    private RefreshVmeHostOperation refreshVmeHostOperation;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;
    @Autowired
    private VmeDiscoveryDao vmeDiscoveryDao;
    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    @Override
    public boolean isConfigured() {
        // Configured means at least one discovered item exists; a count of zero gives false.
        return getDiscoveryItemCount() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getBackupCount() {
        try {
            // Any exception from the count query is rethrown unchecked with the original as its
            // cause, so this method declares no checked exception.
            return this.backupObjectService.getCountByHvType(CommonConstants.HvType.VME);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return vmeDiscoveryDao.getDiscoveredItemCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getReplicaCount() {
        try {
            // Uses the same unchecked rethrow as getBackupCount, here for the count of VME
            // replication jobs that have a non-empty target.
            return this.jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.VME);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    public VmeDiscoveryItem create(CreateVmeDiscoveryItemRequest request) throws VmeDiscoveryServiceException {
        // Catching Throwable means even Errors from the operation reach the caller as
        // VmeDiscoveryServiceException with the original as cause.
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public VmeDiscoveryItem update(UpdateVmeDiscoveryItemRequest request) throws VmeDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike create and update, there is no wrapping here, so whatever the operation throws
     * propagates as it is.
     */
    public void rollback(VmeDiscoveryItem di) throws VmeDiscoveryServiceException {
        manageDiscoveryItemOperation.rollback(di);
    }

    public void refresh(final RefreshDiscoveryItemRequest request) throws VmeDiscoveryServiceException {
        try {
            // In the async branch the queued task catches its own failures and passes them to
            // request.failure, so the outer catch sees only failures from queueing itself; in the
            // sync branch neither success nor failure is called and the outcome is the normal
            // return or the wrapped exception.
            if (request.isAsync()) {
                // The task display name is looked up through Lang when the task is queued, not
                // when it runs.
                enqueue("vme.services.inventory.task.discovery", taskContext -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (final Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public VmeHost refresh(VmeHost host) throws VmeDiscoveryServiceException {

        // Not wrapped, so exceptions from the host operation reach the caller unchanged.
        return refreshVmeHostOperation.run(host);
    }

    public VmeVirtualMachine refresh(VmeVirtualMachine virtualMachine, StopListener stopListener) throws VmeDiscoveryServiceException {
        try {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(virtualMachine, stopListener));

            // Callers should use the returned instance rather than the one they passed in, since
            // the result of gr.reattach is what is handed back.
            return gr.reattach(virtualMachine);
        } catch (Exception e) {
            throw new VmeDiscoveryServiceException(e);
        }
    }

    public void refresh(
            Collection<VmeVirtualMachine> virtualMachines, StopListener stopListener)
            throws VmeDiscoveryServiceException {
        try {
            // The batch variant returns nothing, and the passed instances are not put through
            // gr.reattach the way the single-VM refresh does.
            refreshVirtualMachineOperation.run(new RefreshVirtualMachinesRequest(virtualMachines, stopListener));
        } catch (Exception e) {
            throw new VmeDiscoveryServiceException(e);
        }
    }

    public boolean exists(VmeVirtualMachine virtualMachine) throws VmeDiscoveryServiceException {
        // exists, isRunning and destroyVirtualMachine all delegate straight to the VM operation
        // without any exception wrapping.
        return refreshVirtualMachineOperation.exists(virtualMachine);
    }

    public boolean isRunning(VmeVirtualMachine virtualMachine) throws VmeDiscoveryServiceException {
        return refreshVirtualMachineOperation.isRunning(virtualMachine);
    }

    public void destroyVirtualMachine(VmeVirtualMachine virtualMachine) throws VmeDiscoveryServiceException {
        refreshVirtualMachineOperation.destroyVirtualMachine(virtualMachine);
    }

    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws VmeDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // Same async and sync split as the single-item refresh, but the whole-inventory
                // operation runs under its own task name key.
                enqueue("vme.services.inventory.task.discovery.all", taskContext -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (final Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws VmeDiscoveryServiceException {
        // The state change reason is passed to the operation unchanged, and nothing is wrapped.
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws VmeDiscoveryServiceException {
        try {
            // The response is created outside the callback so the lambda can fill it in and the
            // method can return it after gr.read finishes.
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                for (VmeDiscoveryItem di: gr.getAll(VmeDiscoveryItem.class)) {
                    // Items whose creation is still pending contribute no hosts, so a freshly
                    // added item with three hosts adds zero entries until creation completes.
                    if (di.getStateInfo().getChangeStatus().createIsPending()) {
                        // Skip discovery items whose creation is still pending.
                        continue;
                    }
                    // One HostInfo is produced per host; each carries its discovery item's
                    // version, its socket count narrowed to int and a VM count from a separate DAO
                    // query per host. For example, two items with three and two hosts give five
                    // entries, the first three with the first item's version.
                    for (VmeHost host : vmeDiscoveryDao.listHosts(di.getId())) {
                        hostInfoList.add(new HostInfo()
                                .setHwVersion(di.getVersion())
                                .setSocketCount(host.getSocketCount().intValue())
                                .setVmCount(vmeDiscoveryDao.listVmsByHost(host.getId()).size()));
                    }
                }
                // The list is stored only after every item has been walked, so a failure partway
                // through leaves the response without a host list and surfaces as the wrapped
                // exception.
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Exception e) {
            throw new VmeDiscoveryServiceException(e);
        }
    }

    private void enqueue(final String taskNameKey, final TaskClosure closure) {
        // Every queued discovery task is submitted with the account info from
        // BasicAccountInfo.create() together with the localized task name.
        this.taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    public OperationCheckResponse canRemove(VmeDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // Reports whether removal may proceed; remove below does not call this check itself, so
        // callers run it first when they need the answer.
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(VmeDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // Errors from removal propagate as declared, HypervisorDiscoveryServiceException rather
        // than the VME-specific exception.
        removeDiscoveryItemOperation.run(di);
    }
}
