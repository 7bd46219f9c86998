/*
 * Runs a full license-compliance scan over every job of a tenant and then raises hard alarms for
 * the violators. While holding a lock on the state, it resets per-job usage and checks jobs in
 * name order. Jobs already in an offending state are put off to a second pass, so they are checked
 * after all other jobs. Results are gathered in scan order, keyed by job id. After the lock is
 * released, old limit-violation alarms are dismissed and new ones are raised, one per unit type
 * that has violators, plus one for protected-VM count violators.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.events.LimitViolationHardAlarm;
import com.company.product.services.licensing.events.LimitVmProtectedViolationHardAlarm;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckJobsForLicenseComplianceOperation extends AbstractLicensingOperation {

    @Autowired
    private CheckJobForLicenseComplianceOperation checkJobForLicenseComplianceOperation;

    /**
     * Entry point that delegates to the full scan.
     */
    public void run(TenantLocal<LicensingState> state) throws LicensingServiceException {
        checkAllJobsLicenseCompliance(state);
    }

    @SuppressWarnings("Duplicates")
    private void checkAllJobsLicenseCompliance(TenantLocal<LicensingState> state) throws LicensingServiceException {
        try {
            alerter.l7info("services.licensing.scan.start");
            final long start = System.currentTimeMillis();

            // job id : (job, status)
            Map<Long, Pair<Job, LicensingJobStatus>> scanResult = new LinkedHashMap<>(5);

            // The whole scan runs under one lock on state. checkJob locks the same object again,
            // which works because Java monitors are reentrant.
            awaitTenantDatabase(state);
            synchronized (state) { //protect license info state from racing
                // With no license the method returns before any alarm is dismissed or raised, and
                // before the done message is logged.
                if (state.get() == null) {
                    return; //no license
                }
                List<Job> jobs = gr.getAllSortedByName(Job.class);
                List<Job> alreadyOffendingJobs = new ArrayList<>(4);
                // Clears the state of all jobs and re-applies usage for every job before any job
                // is checked.
                resetUsageInfoState(jobs);
                for (Job job : jobs) {
                    try {
                        LicensingJobStatus status = licensingJobStatusService.getFor(job);
                        // Jobs that are already offending are set aside here and checked only in
                        // the second loop, after every other job.
                        if (status != null && status.isInOffendingState()) {
                            alreadyOffendingJobs.add(job);
                            continue;
                        }
                        LicensingJobStatus result = checkJobForLicenseComplianceOperation.checkJob(job.getId(), state);
                        // A null result means the job no longer exists, so it is left out of the
                        // alarms.
                        if (result != null) {
                            scanResult.put(job.getId(), new ImmutablePair<>(job, result));
                        }
                    } catch (Throwable t) {
                        // A failing job is logged and does not stop the scan of the remaining
                        // jobs.
                        alerter.error(t);
                    }
                }

                /////// post check license for offending jobs //////////

                for (Job job : alreadyOffendingJobs) {
                    try {
                        LicensingJobStatus result = checkJobForLicenseComplianceOperation.checkJob(job.getId(), state);
                        if (result != null) {
                            scanResult.put(job.getId(), new ImmutablePair<>(job, result));
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }

            }


            /////// Generate post scan alarms //////////

            generatePostScanAlarms(scanResult, state);
            // Logs the milliseconds elapsed since the scan began, which includes alarm generation.
            alerter.l7info("services.licensing.scan.done", System.currentTimeMillis() - start);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Runs outside the lock. It first dismisses every alarm named in LIC6_UNIT_TYPE_TO_EVENT_NAME,
     * so violations that are no longer present disappear. It then raises one
     * LimitViolationHardAlarm per unit type that has violators and at most one protected-VM alarm.
     */
    private void generatePostScanAlarms(Map<Long, Pair<Job, LicensingJobStatus>> scanResult, TenantLocal<LicensingState> state) {
        Map<AllocationInfo.UNIT_TYPE, List<Job>> violatorsPerUnitType = new HashMap<>();
        // Shared factory for computeIfAbsent: the first violator of a unit type creates the list
        // for that type.
        Function<? super AllocationInfo.UNIT_TYPE, ? extends List<Job>> function = (Function<AllocationInfo.UNIT_TYPE, List<Job>>) unit_type -> new ArrayList<>();
        // A set, so each job is reported only once, and LinkedHashSet keeps the scan order.
        Set<Job> limitProtectedVmCountViolators = new LinkedHashSet<>(3);
        alerter.dismissAlarmsWithName(LimitViolationHardAlarm.LIC6_UNIT_TYPE_TO_EVENT_NAME.values().toArray(new String[0]));

        // Workload licenses look only at the VM state, and RTR jobs count against the RTR workload
        // unit.
        if (state.get().isWorkloadLicense()) {
            for (Pair<Job, LicensingJobStatus> data : scanResult.values()) {
                if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(data.getTwo().getVmState())) {
                    final AllocationInfo.UNIT_TYPE uniType = data.getOne() != null && data.getOne().getType() == Job.TYPE.REAL_TIME_REPLICATION
                            ? AllocationInfo.UNIT_TYPE.WORKLOAD_FOR_RTR : AllocationInfo.UNIT_TYPE.WORKLOAD;
                    violatorsPerUnitType.computeIfAbsent(uniType, function).add(data.getOne());
                }
            }
        } else {
            // For other licenses one job can be listed under several unit types, once for each
            // violated state.
            IntegrationHolder<LicensingIntegration> integrationHolder = integrationLocatorService.getIntegrations(LicensingIntegration.class);
            for (Pair<Job, LicensingJobStatus> data : scanResult.values()) {
                LicensingJobStatus jobStatus = data.getTwo();
                Job job = data.getOne();
                if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(jobStatus.getSocketState())) {
                    final AllocationInfo.UNIT_TYPE uniType = job.getType() == Job.TYPE.REAL_TIME_REPLICATION
                            ? AllocationInfo.UNIT_TYPE.SOCKET_FOR_RTR : AllocationInfo.UNIT_TYPE.SOCKET;
                    violatorsPerUnitType.computeIfAbsent(uniType, function).add(job);
                }
                if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(data.getTwo().getProtectedVmState())) {
                    limitProtectedVmCountViolators.add(data.getOne());
                }
                if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(jobStatus.getVmState())) {
                    // The VM unit type comes from the licensing integration for the job's
                    // hypervisor type. RTR jobs are filed under VM_FOR_RTR instead.
                    final AllocationInfo.UNIT_TYPE uniType = integrationHolder.get(job.getHvType()).getAllocationUnitType();
                    violatorsPerUnitType.computeIfAbsent(job.getType() == Job.TYPE.REAL_TIME_REPLICATION
                            ? AllocationInfo.UNIT_TYPE.VM_FOR_RTR : uniType, function).add(job);
                }
            }
        }
        // Only unit types that had a violator exist as keys, so each key gets one alarm listing
        // its jobs.
        for (AllocationInfo.UNIT_TYPE unitType : violatorsPerUnitType.keySet()) {
            List<Job> jobs = violatorsPerUnitType.get(unitType);
            if (jobs != null && !jobs.isEmpty()) {
                alerter.alarmError(EventConstants.SOURCE.LICENSING,
                        new LimitViolationHardAlarm(jobs, unitType, brandingResolver.getProductSalesEmail())
                );
            }
        }
        if (!limitProtectedVmCountViolators.isEmpty()) {
            alerter.alarmError(EventConstants.SOURCE.LICENSING,
                    new LimitVmProtectedViolationHardAlarm(new ArrayList<>(limitProtectedVmCountViolators))
            );
        }
    }

    /**
     * Failures while re-applying usage are logged instead of thrown, so the scan still goes on
     * after the reset.
     */
    private void resetUsageInfoState(List<Job> jobs) {
        licensedUnitsManagementService.resetAllJobStates();
        try {
            updateJobUsage(jobs);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }


}
