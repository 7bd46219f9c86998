package com.company.product.services.licensing.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.IsJobInWorkloadLimitsRequest;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.call.CheckJobRequest;
import com.company.product.services.licensing.core.call.JobCheckResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks one job against the limits of the installed licence: the units the job uses (as recorded
 * in the usage info) together with the units of the other jobs must fit the limit. A job over a
 * limit is disabled for it; a state without a valid installed licence (none, expired past its
 * grace period, or not covering this release) admits no job.
 */
@Service
public class JobCheckerService {

    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    private LicensingJobStatusService licensingJobStatusService;

    @Autowired
    private GenericResolver gr;

    public JobCheckResponse checkJob(CheckJobRequest request) throws LicensingServiceException {
        try {
            Job job = request.getJob();
            LicensingState state = request.getState();
            boolean rtr = job.getType() == Job.TYPE.REAL_TIME_REPLICATION;

            LicensingJobStatus status = new LicensingJobStatus().setJobId(job.getId());
            UsageInfo usageInfo = licensedUnitsManagementService.getSupportData().getUsageInfo();

            boolean inLimits;
            if (state == null || !state.hasLicenseInstalled() || state.isLimitedMode()) {
                // Without a licence, or with one expired past its grace period or not covering
                // this release, there is nothing the job may use.
                inLimits = false;
                status.setVmState(LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED);
            } else if (state.isWorkloadLicense()) {
                Integer limit = rtr ? state.getLicenseUnitLimitValueForRtr() : state.getLicenseUnitLimitValue();
                Collection<LicensedUnitIdentifier> workloads = rtr
                        ? usedBy(usageInfo.getJobToVmForRtr(), job)
                        : usedBy(usageInfo.getJobToWorkloadsIgnorePhysicalWorkstations(), job);
                inLimits = limit == null || licensedUnitsManagementService.isJobInWorkloadLimits(new IsJobInWorkloadLimitsRequest()
                        .setJob(job)
                        .setLimit(limit)
                        .setCurrentlyUsedWorkloads(workloads)
                        .setCurrentlyUsedPhysicalWorkstations(usedBy(usageInfo.getJobToPhysicalWorkstation(), job))
                        .setNasSizeSubscriptionLimit(state.getLicenseNasSubscriptionUnitLimitValue()));
                status.setVmState(toState(inLimits));
            } else if (state.getLicenseUnitLimitType() == LicensingConstants.LIMIT_MODE.SOCKET) {
                List<UsedHostInfo> hosts = toHostInfos(rtr ? usedBy(usageInfo.getJobToHostForRtr(), job) : usedBy(usageInfo.getJobToHost(), job), rtr);
                inLimits = rtr
                        ? licensedUnitsManagementService.isJobInSocketLimitsForRtr(state.getLicenseUnitLimitValueForRtr(), request.getGlobalSocketLimitForRtr(), job, hosts)
                        : licensedUnitsManagementService.isJobInSocketLimits(state.getLicenseUnitLimitValue(), request.getGlobalSocketLimit(), job, hosts);
                status.setSocketState(toState(inLimits));
            } else {
                inLimits = rtr
                        ? licensedUnitsManagementService.isJobInVmLimitsForRtr(state.getLicenseUnitLimitValueForRtr(), job, usedBy(usageInfo.getJobToVmForRtr(), job))
                        : licensedUnitsManagementService.isJobInVmLimits(state.getLicenseUnitLimitValue(), job, usedBy(usageInfo.getJobToVm(), job));
                status.setVmState(toState(inLimits));
            }

            if (!inLimits) {
                markViolationDates(status, job);
            } else {
                keepStoredId(status, job);
            }
            gr.save(status);
            return new JobCheckResponse().setLicensedUnitJobStatus(status);
        } catch (LicensingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    private static LicensingJobStatus.LIMIT_STATE toState(boolean inLimits) {
        return inLimits ? LicensingJobStatus.LIMIT_STATE.OK : LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED;
    }

    /**
     * A violation keeps the date it was first seen on; a new one starts now.
     */
    private void markViolationDates(LicensingJobStatus status, Job job) throws Exception {
        LicensingJobStatus previous = licensingJobStatusService.getFor(job);
        DateTime now = DatetimeUtils.getCurrentDatetime();
        if (status.getSocketState() != LicensingJobStatus.LIMIT_STATE.OK) {
            status.setSocketViolationDate(previous != null && previous.getSocketViolationDate() != null ? previous.getSocketViolationDate() : now);
        }
        if (status.getVmState() != LicensingJobStatus.LIMIT_STATE.OK) {
            status.setVmViolationDate(previous != null && previous.getVmViolationDate() != null ? previous.getVmViolationDate() : now);
        }
        if (previous != null) {
            status.setId(previous.getId());
        }
    }

    /**
     * The job has one stored status, which the new one replaces.
     */
    private void keepStoredId(LicensingJobStatus status, Job job) throws Exception {
        LicensingJobStatus previous = licensingJobStatusService.getFor(job);
        if (previous != null) {
            status.setId(previous.getId());
        }
    }

    private static Collection<LicensedUnitIdentifier> usedBy(Map<Long, Collection<LicensedUnitIdentifier>> jobToUnits, Job job) {
        Collection<LicensedUnitIdentifier> units = jobToUnits == null ? null : jobToUnits.get(job.getId());
        return units == null ? Collections.emptyList() : units;
    }

    /**
     * The socket counts recorded for the hosts. The dates are the epoch, so that the stored host
     * information always decides.
     */
    private List<UsedHostInfo> toHostInfos(Collection<LicensedUnitIdentifier> hosts, boolean rtr) {
        Map<String, Integer> sockets = rtr ? licensedUnitsManagementService.getUsedHostsInfoForRtr() : licensedUnitsManagementService.getUsedHostsInfo();
        List<UsedHostInfo> result = new ArrayList<>(hosts.size());
        for (LicensedUnitIdentifier host : hosts) {
            Integer count = sockets.get(host.toUuid());
            result.add(new UsedHostInfo(host, count == null ? 0 : count, new DateTime(0L)));
        }
        return result;
    }
}
