/*
 * Refreshes the hypervisor inventory of the hosts and virtual machines a job's objects point to,
 * before the job runs. run() first gathers the hosts behind each object's source VM and target
 * logical unit, expanding clusters into their hosts, and refreshes each one; hosts assigned to a
 * tenant are refreshed through their master-tenant copy as master system, and tenant inventory is
 * then rediscovered for each master discovery item found. Unless skipVmRefresh is set, source and
 * target VMs are then refreshed in one batch, leaving out recently updated non-clustered ones.
 * Refreshed and skipped vids go into a state object added to the run context, and the run's stop
 * flag is checked between hosts and passed to the VM batch through a stop listener.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.core.event.HypervisorRefreshSkippedEvent;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This component is responsible with refreshing the inventory for the virtual infrastructure involved in the job before
 * starting job execution.
 */
@Component(RefreshJobVirtualInfrastructure.BEAN_NAME)
@Scope("prototype")
public class RefreshJobVirtualInfrastructure extends AbstractJobAction implements SupportsMainRun {

    /**
     * Name the bean is registered under; with prototype scope each lookup yields a new instance,
     * so skipVmRefresh set on one instance does not affect others.
     */
    public static final String BEAN_NAME = "RefreshJobVirtualInfrastructure";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * When true, run() refreshes hosts and tenant inventories only and leaves VMs alone; false
     * from the constructor until setSkipVmRefresh changes it.
     */
    private boolean skipVmRefresh;

    public RefreshJobVirtualInfrastructure() {
        super();
        this.skipVmRefresh = false;
    }

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            // Returns skipped before any state is added to the context, so a skipped run leaves no
            // refresh state behind.
            if (jobService.shouldSkipInfrastructureRefresh()) {
                return RunJobActionResponse.skipped();
            }
            final JobRunContext jobRunContext = request.getContext();
            final Job job = jobRunContext.getJob();

            // Lets the batch VM refresh see a stop of the job run while it is in progress, not
            // only between steps.
            final StopListener stopListener = createStopListener(jobRunContext);

            // Added to the context before any refresh starts, so vids recorded by the steps that
            // did succeed are kept even if a later step fails.
            final RefreshJobVirtualInfrastructureState state = new RefreshJobVirtualInfrastructureState();
            jobRunContext.addActionState(state);

            final Collection<VirtualHost> hostList = collectHosts(job);
            final List<String> diVidsMaster = new ArrayList<>();
            for (VirtualHost host : hostList) {
                // Checked once per host, so a host refresh already under way finishes before the
                // loop ends.
                if (jobRunContext.isStopped()) {
                    break;
                }
                try {
                    // An assigned host is marked refreshed only when its master copy was reached
                    // and gave a discovery item vid; an unassigned host is refreshed directly and
                    // marked only if the result is reachable.
                    if (MultiTenantUtils.isAssignedHost(host)) {
                        final String diVidMaster = refreshHostInMasterTenantIfHaving(host);
                        if (diVidMaster != null) {
                            diVidsMaster.add(diVidMaster);
                            state.addRefreshedVidSet(Collections.singleton(InventoryTypeService.toVid(host)));
                        }
                    } else if (wasReached(hypervisorDiscoveryService.refresh(host))) {
                        state.addRefreshedVidSet(Collections.singleton(InventoryTypeService.toVid(host)));
                    }
                } catch (Exception e) {
                    // Caught per host so one failing host does not keep the remaining hosts from
                    // being refreshed.
                    alerter.error(e);
                }
            }

            // Each collected master discovery item vid gets a synchronous tenant inventory refresh
            // run as master system; the tenant identifier is read here, in the caller's tenant
            // context, before switching.
            if (CollectionUtils.isNotNullAndNotEmpty(diVidsMaster)) {
                for (final String vid: diVidsMaster) {
                    try {
                        final RefreshInventoryTenantsRequest refreshRequest = new RefreshInventoryTenantsRequest();
                        refreshRequest.setAsync(false);
                        refreshRequest.setTenantUuid(MultitenancyInfoService.getTenantIdentifier()).setDiscoverItemVid(vid);

                        new RunAsClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                tenantInventoryDiscoverService.refreshTenantInventory(refreshRequest);
                                return null;
                            }
                        }.runAsMasterSystem();
                    } catch (Throwable t) {
                        // Caught per vid, Throwable included, so a failure for one discovery item
                        // does not stop the rest.
                        alerter.error(t);
                    }
                }
            }

            if (!skipVmRefresh) {
                try {
                    // refresh used vms if needed
                    Map<String, String> skippedSourceVms = new HashMap<>();
                    final Collection<SourceItem> vmList = collectUsedVirtualMachines(job, skippedSourceVms);
                    // Only source VMs reach this map, because targets are resolved with a null
                    // map; each one is marked skipped on the state and raises an info event naming
                    // the job and VM.
                    skippedSourceVms.forEach((vid, name) -> {
                        state.markSkipped(vid);
                        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                                new HypervisorRefreshSkippedEvent(job, name));
                    });
                    // One request for all collected VMs, possibly empty; every collected vid is
                    // then marked refreshed without checking what the refresh reported for each
                    // VM.
                    hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(vmList, stopListener, job));
                    state.addRefreshedVidSet(vmList.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet()));
                } catch (Exception e) {
                    alerter.error(e);
                }
            }

            // A stop seen at the end turns the result into stopped even though the steps ran;
            // otherwise succeeded, whatever per-item errors were alerted.
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Reached for errors outside the per-item catches, such as collecting the hosts or the
            // skip check itself.
            return RunJobActionResponse.failed(t).setCanRetry(false); // do not re-run when can't refresh
        }
    }

    /**
     * Returns the discovery item vid of the master-tenant copy of an assigned host, or null when
     * multitenancy is off, the host is not assigned, the master copy cannot be found or is not
     * reached, or anything throws.
     */
    private String refreshHostInMasterTenantIfHaving(VirtualHost assignedHost) {
        try {
            // With multitenancy off, run() still treats the host as assigned but gets null here,
            // so that host is neither refreshed nor marked.
            if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultiTenantUtils.isAssignedHost(assignedHost)) {
                return null;
            }

            final String masterVid = ((CanAssignToTenant) assignedHost).getMasterTenantVid();
            // The master vid carries both the type and the id, and the host is looked up with them
            // inside the master-system closure.
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(masterVid);
            final Long id = InventoryTypeService.getIdFromVid(masterVid);

            return (String) new RunAsClosure() {
                @Override
                public <T> T execute() {
                    VirtualHost hostMaster = (VirtualHost) gr.get(typeInfo.getClazz(), id);
                    if (hostMaster == null) {
                        alerter.error(Lang.get("services.mt.refresh.host.not.found", id));
                        return null;
                    }
                    try {
                        // An unreached master host is only warned about and yields null, so its
                        // tenant inventory is not rediscovered.
                        if (!wasReached(hypervisorDiscoveryService.refresh(hostMaster))) {
                            alerter.l7warn("services.mt.refresh.host.inaccessible", hostMaster.getName(), masterVid); //inaccessible warning
                            return null;
                        }
                        return (T) hypervisorDiscoveryService.getDiVidFromHost(hostMaster);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * A missing refresh result or any condition other than NORMAL counts as not reached; a null
     * condition counts as reached.
     */
    private boolean wasReached(Hierarchical item) {
        return item != null && (item.getCondition() == null || item.getCondition() == Hierarchical.CONDITION.NORMAL);
    }

    /**
     * Gathers source and target VMs of every job object into a map keyed by vid, so a VM shared by
     * several objects is refreshed once; recently updated sources are reported into
     * skippedSourceVms.
     */
    private Collection<SourceItem> collectUsedVirtualMachines(final Job initialJob, Map<String, String> skippedSourceVms)
            throws Exception {

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // reattach job
                Job job = gr.reattach(initialJob);

                Map<String, VirtualMachine> vmMap = new HashMap<>();
                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();
                    String targetVid = jo.getTargetVid();
                    // An already collected source is not resolved again; the target is still checked.
                    if (!vmMap.containsKey(sourceVid)) {
                        VirtualMachine vm = resolveVm(sourceVid, skippedSourceVms);
                        if (vm != null) {
                            vmMap.put(sourceVid, vm);
                        }
                    }

                    // A target already gathered, for example one equal to another object's source,
                    // is not resolved again.
                    if (vmMap.containsKey(targetVid)) {
                        continue;
                    }
                    VirtualMachine targetVm = resolveVm(targetVid, null);
                    if (targetVm != null) {
                        vmMap.put(targetVid, targetVm);
                    }
                }
                return (T) vmMap.values();
            }
        });
    }

    /**
     * Returns null for an invalid or non-VM vid, a VM not found, or a non-clustered VM updated
     * within the last three minutes that does not require a refresh before the job run. Updated at
     * 10:00 and checked at 10:02, 10:03 is after now, so it is skipped; checked at 10:04 it is
     * refreshed.
     */
    private VirtualMachine resolveVm(String vmVid, Map<String, String> skippedVms) {
        VirtualMachine vm = null;
        if (ValidationUtils.isValidVid(vmVid) && InventoryTypeService.isVm(vmVid)) {
            vm = InventoryUtils.get(gr, vmVid);
            // skip non-clustered VMs updated during the latest 3 minutes unless a refresh is required before the job run
            if (vm != null && vm.getUpdated() != null && !vm.isClustered() && vm.getUpdated().plusMinutes(3).isAfterNow()
                    && !vm.isRefreshRequiredBeforeJobRun()) {
                alerter.l7info("services.jobrunner.job.action.refresh.skip", vm.getName(), vm.getUpdated());
                if (skippedVms != null) {
                    skippedVms.put(vmVid, vm.getName());
                }
                vm = null;
            }
        }
        return vm;
    }

    /**
     * For each job object, takes the host of the source VM and the target logical unit object;
     * addHostToMap ignores any target object that is neither a cluster nor a host.
     */
    private Collection<VirtualHost> collectHosts(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // reattach job
                Job job = gr.reattach(initialJob);

                Map<String, VirtualHost> hostMap = new HashMap<>();
                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();
                    if (InventoryTypeService.isVm(sourceVid)) {
                        VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
                        VirtualHost host = sourceVm == null ? null : sourceVm.getHost();
                        if (host != null) {
                            addHostToMap(hostMap, host);
                        }
                    }
                    String targetLuVid = jo.getTargetLuVid();
                    final Identifiable targetLuObject = InventoryUtils.get(gr, targetLuVid);
                    if (targetLuObject != null) {
                        addHostToMap(hostMap, targetLuObject);
                    }
                }
                return (T) hostMap.values();
            }
        });
    }

    /**
     * A cluster is expanded into its hosts; a host is added under its vid only if absent and not
     * recently updated, so the first occurrence of each host is kept.
     */
    private void addHostToMap(Map<String, VirtualHost> hostMap, Identifiable container) throws HypervisorDiscoveryServiceException {
        if (container instanceof VirtualCluster) {
            Collection<? extends VirtualHost> listHosts = hypervisorDiscoveryService.getClusterContents((VirtualCluster) container);
            for (VirtualHost host: listHosts) {
                String hostVid = InventoryTypeService.toVid(host);
                if (!hostMap.containsKey(hostVid) && shouldRefresh(host)) {
                    hostMap.put(hostVid, host);
                }
            }
        } else if (container instanceof VirtualHost) {
            String hostVid = InventoryTypeService.toVid(container);
            if (!hostMap.containsKey(hostVid) && shouldRefresh((VirtualHost) container)) {
                hostMap.put(hostVid, (VirtualHost) container);
            }
        }
    }

    private boolean shouldRefresh(VirtualHost virtualHost) {
        // Same three-minute window as for VMs, with no exception for clustered or refresh-required
        // items; a host with no update time is always refreshed.
        if (virtualHost != null && virtualHost.getUpdated() != null && virtualHost.getUpdated().plusMinutes(3).isAfterNow()) {
            alerter.l7info("services.jobrunner.job.action.refresh.skip", virtualHost.getName(), virtualHost.getUpdated());
            return false;
        }
        return true;
    }

    private StopListener createStopListener(JobRunContext jobRunContext) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }
        };
    }

    /**
     * Returns this so it can be chained when the action is created; it only affects later calls to
     * run().
     */
    public RefreshJobVirtualInfrastructure setSkipVmRefresh(boolean value) {
        this.skipVmRefresh=value;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight of one, whatever the context holds.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        // Reports this action under the inventory refresh step of the job process.
        return JobProcessLogicalStep.STEP.INVENTORY_REFRESH;
    }
}
