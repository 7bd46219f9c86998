package com.company.product.services.job.run.processing.service.bandwidth;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Shares the throttled bandwidth among the job objects whose data is being copied.
 * <p>
 * Each running data copy holds an allocation under a request uuid. A global rule in force is
 * divided among all allocations; a per-job rule in force is divided among the allocations of the
 * jobs it targets. A data copy gets the smallest share it is subject to, stored as
 * {@link BandwidthAllocationState} in its run context. With no rule in force the run is skipped and
 * the copy runs unthrottled. The allocations of a tenant are released when it is disabled or
 * removed; all of them when the master tenant is.
 */
@Service("bandwidthAllocationService")
public class JobRunAllocateBandwidthService implements TenantLifecycleAware {

    private static final long BYTES_PER_MBIT = 1_000_000L / 8;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    // request uuid -> vid of the job that holds the allocation
    private final Map<String, String> allocations = new ConcurrentHashMap<>();

    // request uuid -> tenant that made the allocation
    private final Map<String, String> allocationTenants = new ConcurrentHashMap<>();

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        releaseTenantAllocations(request);
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        releaseTenantAllocations(request);
    }

    private void releaseTenantAllocations(TenantLifecycleRequest request) {
        allocationTenants.entrySet().removeIf(entry -> {
            if (request.isMasterTenant() || request.getTid().equals(entry.getValue())) {
                allocations.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * The uuid of the allocation of one job object in one job execution. The same contexts always
     * give the same uuid, so the cleanup finds the allocation made by the run.
     */
    public static String createRequestUuid(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext) {
        String sourceObjectVid = jobObjectRunContext.getSourceObject() == null ? null : InventoryTypeService.toVid(jobObjectRunContext.getSourceObject());
        return "bandwidth:" + jobRunContext.getJobExecutionId() + ":" + sourceObjectVid;
    }

    /**
     * Allocates bandwidth to the job object of the request and stores the limit in its context.
     *
     * @return Succeeded with a limit, skipped when no throttling rule applies to the job, failed when
     *         the rules cannot be read.
     */
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request, String requestUuid) {
        JobObjectRunContext context = request.getContext();
        try {
            Job job = context.getJob();
            String jobVid = InventoryTypeService.toVid(job);
            allocations.put(requestUuid, jobVid);
            String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
            if (tid != null) {
                allocationTenants.put(requestUuid, tid);
            }
            Long limit = computeLimit(jobVid);
            if (limit == null) {
                context.removeActionState(BandwidthAllocationState.class);
                return RunJobObjectActionResponse.skipped();
            }
            context.addActionState(new BandwidthAllocationState(limit));
            return RunJobObjectActionResponse.succeeded();
        } catch (Exception e) {
            allocations.remove(requestUuid);
            allocationTenants.remove(requestUuid);
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e);
        }
    }

    /**
     * Releases the allocation made by {@link #run}. A null or unknown uuid has nothing to release
     * and is skipped.
     */
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request, String requestUuid) {
        request.getContext().removeActionState(BandwidthAllocationState.class);
        if (requestUuid != null) {
            allocationTenants.remove(requestUuid);
        }
        if (requestUuid == null || allocations.remove(requestUuid) == null) {
            return RunJobObjectActionResponse.skipped();
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Releases the allocation of a stopped run, so that the bandwidth goes to the other copies.
     */
    public void stop(String requestUuid) {
        if (requestUuid != null) {
            allocations.remove(requestUuid);
            allocationTenants.remove(requestUuid);
        }
    }

    /**
     * The smallest share, in bytes per second, among the rules in force for the job, or null when
     * none is in force.
     */
    private Long computeLimit(String jobVid) throws Exception {
        List<BandwidthThrottlingRule> rules = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<BandwidthThrottlingRule> result = new ArrayList<>();
                for (BandwidthThrottlingRule rule : gr.getAll(BandwidthThrottlingRule.class)) {
                    if (rule.getState() != BandwidthThrottlingRule.STATE.ACTIVE || rule.getLimitNumber() == null || rule.getLimitNumber() <= 0) {
                        continue;
                    }
                    if (rule.getType() == BandwidthThrottlingRule.TYPE.GLOBAL
                            || (rule.getType() == BandwidthThrottlingRule.TYPE.PERJOB && rule.getTargetVids().contains(jobVid))) {
                        result.add(rule);
                    }
                }
                return (T) result;
            }
        });

        Long limit = null;
        for (BandwidthThrottlingRule rule : rules) {
            long sharers = allocations.values().stream()
                    .filter(vid -> rule.getType() == BandwidthThrottlingRule.TYPE.GLOBAL || rule.getTargetVids().contains(vid))
                    .count();
            long share = toBytesPerSecond(rule) / Math.max(1, sharers);
            if (limit == null || share < limit) {
                limit = share;
            }
        }
        return limit;
    }

    private static long toBytesPerSecond(BandwidthThrottlingRule rule) {
        // MBITPS is the only unit
        return rule.getLimitNumber() * BYTES_PER_MBIT;
    }
}
