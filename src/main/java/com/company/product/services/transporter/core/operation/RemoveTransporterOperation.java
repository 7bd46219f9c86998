/*
 * Decides whether a transporter host may be removed, and removes it. canRun gathers everything
 * that still depends on the host into one set: dependent and assigned jobs, repositories, tape
 * devices, tenants, discovery items, blockers from the host's integration, and its pool. Removal
 * is allowed only when that set is empty. run does not call canRun itself. It takes an exclusive
 * delete lock, clears the host's alarms, and in one write detaches the host from jobs, may
 * schedule a destroy, and deletes it. It then raises a removed event, or a warning alarm on
 * failure, and releases the lock in finally.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.NonUniqueItemException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.TransporterRemovalFailedAlarm;
import com.company.product.services.transporter.core.event.TransporterRemovedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveTransporterOperation extends AbstractTransporterOperation {

    @Autowired
    JobService jobService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private TapeService tapeService;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Any failure in the checks, including a runtime error, is wrapped in
     * TransporterServiceException rather than reported as a blocked removal.
     */
    public OperationCheckResponse canRun(CanRemoveTransporterRequest request) throws TransporterServiceException {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            // A set is used so that an item reached by several checks, such as a job that is both
            // dependent and assigned, is listed only once.
            Set<Identifiable> blockingItems = new HashSet<Identifiable>(10);
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(th, Job.FILTER_TYPE.ALL));
            removeIfRealtimeIsNotRunningInBlockItems(th, blockingItems, response);
            // Jobs the load manager has assigned to this host block removal for every host type,
            // even when the realtime filtering above let a dependent job through.
            List<Long> runningJobIds = transporterLoadManagerService.getAssignedJobs(th);
            List<Job> runningJobs = gr.get(Job.class, runningJobIds);
            blockingItems.addAll(runningJobs);
            List<BackupRepository> repositories = backupService.getRepositoriesReferencedBy(th);
            blockingItems.addAll(repositories);
            List<TapeDevice> tapeDevices = tapeService.getDevicesReferencedBy(th);
            blockingItems.addAll(tapeDevices);

            // In multitenant mode on the master tenant, an ordinary host is blocked by every
            // tenant linked to it. An IO filter daemon host is blocked only by disabled linked
            // tenants, and by enabled tenants whose running realtime jobs touch its cluster.
            // Outside master-tenant multitenancy, no tenant blocks.
            if (th.getType() != TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON && MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                blockingItems.addAll(th.getTenants());
            } else if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType()) && MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                blockTransporterIoFilterDaemonIfTenantIsDisable(th, blockingItems);
                Map<String, TenantInfo> enableLocalTenants = multitenancyInfoService.getEnabledLocalTenants();
                for (String tenantUuid : enableLocalTenants.keySet()) {
                    checkTransporterIoFilterDaemonUseByAnyJobs(tenantUuid, th, blockingItems);
                }
            }

            // The integration for the host type may return null, in which case it adds nothing.
            OperationCheckResponse checkResponse = getIntegration(th).canContinueRemoval(request);
            if (checkResponse != null) {
                blockingItems.addAll(checkResponse.getBlockingItems());
            }

            // A proxy transporter is also blocked by items discovered through it as a proxy, while
            // every host is checked for items that use it directly.
            if (th.getIsProxyTransporter()) {
                List<DiscoveryItem> discoveryItems = hypervisorDiscoveryService.getDiscoveryItemsViaProxyTransporter(th);
                blockingItems.addAll(discoveryItems);
            }
            List<DiscoveryItem> discoveryItems = hypervisorDiscoveryService.getDiscoveryItemsUsingTransporter(th);
            blockingItems.addAll(discoveryItems);
            // A tenant-local copy of a master host, marked by a master tenant vid, adds itself as
            // a blocker so the check fails, unless the removal was propagated from the master
            // tenant.
            if (!request.isFromMasterTenant() //not propagated removal call
                    && MultitenancyInfoService.isMultitenancyModeEnabled()
                    && !MultitenancyInfoService.isMasterTenant()
                    && th.getMasterTenantVid() != null) {   //it is a local tenant transporter host
                blockingItems.add(th);
            }

            TransporterPool transporterPool = th.getTransporterPool();
            if (transporterPool != null) {
                blockingItems.add(transporterPool);
            }

            // The third argument is true only when nothing blocks. The list is built from a
            // HashSet, so its order is not defined.
            return new OperationCheckResponse(new ArrayList<Identifiable>(blockingItems), null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }

    }

    /**
     * Loads the host's tenants in a new read transaction, with th reattached inside it, and adds
     * each tenant that is currently not enabled.
     */
    private void blockTransporterIoFilterDaemonIfTenantIsDisable(final TransporterHost th, final Set<Identifiable> blockingItems) throws Exception {
        List<Tenant> tenantsRelated = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost transporter = gr.reattach(th);
                return (T) gr.reattach(transporter.getTenants());
            }
        });
        for (Tenant tenant : tenantsRelated) {
            if (!MultitenancyInfoService.isEnabled(tenant.getUuid())) {
                blockingItems.add(tenant);
            }
        }
    }

    /**
     * Despite its name, this only adds jobs. For non IO filter hosts every blocking job is added.
     * For IO filter daemon hosts, a job whose realtime part is not running blocks, while one with
     * realtime running blocks only if its status is RUNNING. For example, an idle job with live
     * realtime does not block.
     */
    private void removeIfRealtimeIsNotRunningInBlockItems(final TransporterHost th, final Set<Identifiable> blockingItems, final GetDependentJobsResponse response) {
        if (th.getType() != TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
            blockingItems.addAll(response.getBlockingJobs());
        } else {
            List<Job> blockingJobItems = response.getBlockingJobs();
            List<Job> blockingJobs = new ArrayList<>();
            for (Job job : blockingJobItems) {
                if (!jobService.isRealtimeJobRunning(job)) {
                    blockingItems.add(job);
                } else {
                    if (job.getStatus() == Job.STATUS.RUNNING) {
                        blockingJobs.add(job);
                    }
                }
            }
            blockingItems.addAll(blockingJobs);
        }
    }

    /**
     * For one enabled tenant, runs as system in that tenant and finds its local copy of this host.
     * If any running realtime job has a source VM in the same cluster as that copy's ESX host, the
     * tenant is added as a blocker.
     */
    private void checkTransporterIoFilterDaemonUseByAnyJobs(final String tenantUuid, final TransporterHost th, final Set<Identifiable> blockingItems) throws Exception {
        if (!MultitenancyInfoService.isEnabled(tenantUuid)) {    //stopped tenant should not block the removal of transporter io filter daemon
            return;
        }
        Tenant tenant = null;
        try {
            // A non-unique tenant is reported and tenant stays null, so the job scan still runs
            // but can never add the tenant.
            tenant = gr.getByUuid(Tenant.class, tenantUuid);
        } catch (NonUniqueItemException e) {
            this.alerter.error(e);
        }

        // The master host's vid is the value the tenant's local copy stores as masterTenantVid,
        // which links the two.
        String masterTransporterHostVid = InventoryTypeService.toVid(th);
        final Tenant finalTenant = tenant;
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        TransporterHost finalTranLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterTransporterHostVid);
                        if (finalTranLocal != null) {
                            EsxHost esxHostLocal = gr.reattach(finalTranLocal.getVmwareIoFilterDaemonInfo().getEsxHost());
                            List<Job> realtimeIsRunningJobs = jobService.getRealtimeIsRunningJobs();
                            for (Job job : realtimeIsRunningJobs) {
                                if (jobService.isRealtimeJobRunning(job)) {
                                    List<JobObject> jobObjects = job.getObjects();
                                    for (JobObject jobObject : jobObjects) {
                                        VirtualMachine sourceVm = InventoryUtils.get(gr, jobObject.getSourceVid());
                                        // The match is by cluster, not by host, so a VM on another
                                        // ESX host of the same cluster still counts.
                                        if (esxHostLocal != null && sourceVm != null && sourceVm.getCluster() != null && sourceVm.getCluster().equals(esxHostLocal.getCluster())) {    //job associate with passed transporter and running
                                            if (finalTenant != null) {
                                                blockingItems.add(finalTenant);
                                            }
                                            // One matching job is enough to block, so the scan
                                            // stops at the first match.
                                            return null;
                                        }
                                    }
                                }
                            }

                        }
                        return null;
                    }
                });
            }
        }.runAsSystem(tenantUuid);
    }

    public void run(RemoveTransporterRequest request) throws TransporterServiceException {
        doRemoveTransporter(request);
    }

    /**
     * Order matters. The lock is taken first, then the host is checked, alarms are cleared, and
     * the delete is written before the event is raised. The lock is released in finally on every
     * path.
     */
    private void doRemoveTransporter(RemoveTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;
        TransporterHost th = gr.reattach(request.getInstance());
        boolean silent = request.isSilent();
        try {
            // If locking throws, lock stays null, which is what the catch block tests to tell a
            // lock failure apart.
            lock = lockObjectOnlyExclusively(th, toLockOwner(Lang.get("services.transporter.lock.removal")), LockingConstants.LOCK_REASON.DELETE_TRANSPORTER);

            // Reattached again so the checks below see the host as loaded once the lock is held.
            th = gr.reattach(th);

            // When the request needs an unaccepted active direct connect, the host must still be
            // pending, have runtime info, and have an empty runtime key. A host whose runtime key
            // is already set is not removed, and the call aborts.
            if (request.isRequireUnacceptedActiveDirectConnect() &&
                    (
                            !th.isPendingActiveDirectConnect() ||
                                    th.getRuntimeInfo() == null ||
                                    !StringUtils.isEmpty(th.getRuntimeInfo().getKey())
                    )
            ) {
                throw new TransporterServiceException(
                        Lang.get("service.active.dc.duplicate.removal.cancelled", th.getName())
                );
            }


            this.alerter.clearAlarmsForItem(th);

            TransporterHost finalTh = th;
            // Job cleanup, destroy scheduling and the delete share one write, so a failure in any
            // of them reaches the catch below before the removed event is raised.
            gr.write(() -> {
                TransporterHost innerTh = gr.reattach(finalTh);

                jobService.removeTransporterInfoFromJobs(finalTh);

                boolean deployIsPending = finalTh.getStateInfo().getChangeStatus().deployIsPending();
                // Destroy is scheduled when the request always wants it, or when it asks for
                // destroy only on a pending deploy and the deploy is still pending.
                if ((request.isDestroyDeployIsPending() && deployIsPending) || request.isDestroy()) {
                    scheduleDestroy(innerTh);
                }

                gr.removeAndFlush(innerTh);
            });

            // A silent request makes the event transient.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterRemovedEvent(th).setTransient(silent));

        } catch (Throwable t) {
            // A lock failure with skip-on-lock-fail returns quietly, with no alarm and no
            // exception. The finally block still runs.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }

            // Every other failure raises a warning alarm with the error description, then rethrows
            // it wrapped.
            this.alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new TransporterRemovalFailedAlarm(th, Utils.getDescription(t)).setTransient(silent));
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void scheduleDestroy(TransporterHost th) throws Exception {
        getIntegration(th).scheduleDestroy(th);
    }

}
