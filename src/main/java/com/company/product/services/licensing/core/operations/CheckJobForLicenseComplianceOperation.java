/*
 * Checks one job against the tenant's license state and can then refresh that job's recorded
 * usage. Both public entry points call awaitTenantDatabase first and then lock on the shared
 * TenantLocal state object, so their checks do not interleave with other code that holds the same
 * monitor. The private check builds a CheckJobRequest from the job, the state and two socket
 * limits, and hands it to JobCheckerService. In multitenancy socket mode those limits are first
 * reduced by the units reserved for remote tenants. Every failure reaches the caller as a
 * LicensingServiceException.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.JobCheckerService;
import com.company.product.services.licensing.core.call.CheckJobRequest;
import com.company.product.services.licensing.core.call.JobCheckResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckJobForLicenseComplianceOperation extends AbstractLicensingOperation {

    @Autowired
    private JobCheckerService jobCheckerService;

    /**
     * Returns the checker's status for the job, or null when the job no longer exists. The wait
     * happens before the lock is taken, so the monitor is not held while waiting. Any throwable is
     * wrapped in a new LicensingServiceException, including one that the inner check already
     * threw.
     */
    public LicensingJobStatus checkJob(long jobId, TenantLocal<LicensingState> state) throws LicensingServiceException {
        try {
            awaitTenantDatabase(state);
            synchronized (state) {
                return checkJobUsageInternal(jobId, state);
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Runs the same check as checkJob, then records usage for this one job only when a status came
     * back. A deleted job yields null, so no usage is recorded for it. The job is loaded before
     * the check, inside the same lock.
     */
    public void checkAndUpdateJobUsage(long jobId, TenantLocal<LicensingState> state) throws LicensingServiceException {
        try {
            awaitTenantDatabase(state);
            synchronized (state) {
                Job job = gr.get(Job.class, jobId);
                LicensingJobStatus licensingJobUnitStatus = checkJobUsageInternal(jobId, state);
                if (licensingJobUnitStatus != null) {
                    updateJobUsage(Collections.singletonList(job));
                }
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Fails when the tenant has no license state. For a job id that no longer resolves, it removes
     * the job's licensed-unit state and its stored status and returns null. Both callers treat
     * null as nothing to record.
     */
    private LicensingJobStatus checkJobUsageInternal(long jobId, TenantLocal<LicensingState> state) throws LicensingServiceException {
        try {
            Job job = gr.get(Job.class, jobId);

            if (state.get() == null) {
                throw new LicensingServiceException(Lang.get("services.licensing.no.state"));
            }

            if (job == null) {
                licensedUnitsManagementService.removeJobState(jobId);
                licensingJobStatusService.removeFor(jobId);
                return null;
            }

            // Either limit may be null when its property is absent, and a null limit is passed on
            // unchanged.
            Integer globalSocketLimit = state.getMaster().getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT, null);
            Integer globalSocketLimitForRtr = state.getMaster().getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR, null);

            // The remote reservation is subtracted only in multitenancy mode with socket-based
            // limits, and only when at least one limit is set. Each limit is reduced by its own
            // reserved total.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() &&
                    state.getMaster().getLicenseUnitLimitType() == LicensingConstants.LIMIT_MODE.SOCKET &&
                    (globalSocketLimit != null || globalSocketLimitForRtr != null)) {

                AllocationInfo remoteReserved = licensedUnitsManagementService.getReservedRemoteTenantUnitTotal();

                globalSocketLimit = leaveRemoteReservation(globalSocketLimit, remoteReserved.getAllocated());
                globalSocketLimitForRtr = leaveRemoteReservation(globalSocketLimitForRtr, remoteReserved.getAllocatedForRtr());
            }

            CheckJobRequest checkJobRequest = new CheckJobRequest()
                    .setJob(job)
                    .setState(state.get())
                    .setGlobalSocketLimit(globalSocketLimit)
                    .setGlobalSocketLimitForRtr(globalSocketLimitForRtr);

            JobCheckResponse response = jobCheckerService.checkJob(checkJobRequest);

            return response.getLicensedUnitJobStatus();
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * The subtraction is done in long arithmetic so it cannot overflow int, and the result is
     * floored at zero. For example, a limit of 10 with 4 reserved gives 6, and a limit of 3 with 5
     * reserved gives 0. A null limit stays null.
     */
    private static Integer leaveRemoteReservation(Integer limit, Integer reserved) {
        if (limit == null) {
            return null;
        }
        return (int) Math.max(0L, (long) limit - AllocationInfo.toNonNegative(reserved));
    }

}
