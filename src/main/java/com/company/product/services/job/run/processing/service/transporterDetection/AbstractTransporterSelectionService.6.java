package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected JobService jobService;

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request) {
        List<LockContainer> lockContainers = null;
        try {
            // Load hosts and objects in one transaction before locking the transporters
            ReassignTargets targets = (ReassignTargets) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) new ReassignTargets(
                            gr.get(TransporterHost.class, request.getSourceTransporterId()),
                            gr.get(TransporterHost.class, request.getTargetTransporterId()),
                            gr.reattach(request.getJob()),
                            gr.reattach(request.getOptions()),
                            InventoryUtils.getExisting(gr, request.getSrcInfo().getVid()));
                }
            });
            TransporterHost sTransporterHost = targets.sourceTransporterHost;
            TransporterHost tTransporterHost = targets.targetTransporterHost;
            Job job = targets.job;
            JobOptions options = targets.options;
            Identifiable sourceObject = targets.sourceObject;

            // This check runs before any lock is taken, so returning here needs no unlock.
            if (AbstractTransporterSelectionService.isPreviousTransporterExcluded(
                    request.getExcludedAutomaticTransporterIds(),
                    request.getSourceTransporterId(),
                    request.getTargetTransporterId())) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                        "services.transporter.selection.reassign.excluded");
                return SelectAndLockTransportersResponse.fail(false);
            }

            alerter.l7info(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                    "services.transporter.selection.reassign.start");

            // Proxy transporter to be locked by the job, if any
            TransporterHost proxyTransporterHost = jobService.getProxyTransporter(options);
            // The proxy host may be null. Both lockTransporters and createTransporterLoadMap skip
            // it in that case.
            lockContainers = lockTransporters(sTransporterHost, tTransporterHost, proxyTransporterHost, job);

            // The hosts come from the earlier read closure. They are reattached before their ids
            // and state are used to build the load request.
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            proxyTransporterHost = gr.reattach(proxyTransporterHost);
            Map<Long, LoadDetailsRequestHolder> loadMap = createTransporterLoadMap(request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost,
                    proxyTransporterHost);

            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(
                    new AssignTransporterJobLoadRequest(request.getTransporterLoadResult(), loadMap, job.isRecoveryJob(), null));
            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                        "services.transporter.selection.reassign.failed");
                // STOPPED and CANCELLED map to a stopped response. Every other non-satisfied
                // result is reported as a failure carrying the result name as text.
                return loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED
                        || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED
                        ? (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped()
                        : SelectAndLockTransportersResponse.fail(false, String.valueOf(loadResponseResult));
            }

            // Switch on power if needed
            handleTransporterPowerState(sTransporterHost, tTransporterHost, sourceObject, true);

            // Reattached again after the power-state hook, before their names are read for the log
            // message.
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                    "services.transporter.selection.reassigned",
                    sTransporterHost.getName(), tTransporterHost.getName());

            // Successfully chose transporter
            return SelectAndLockTransportersResponse.success(
                    sTransporterHost, tTransporterHost, loadResponse.getAllocatedLoad(), lockContainers);
        } catch (Throwable t) {
            alerter.error(t);
            unlock(lockContainers);
            // lockContainers is still null when the failure came before locking or inside
            // lockTransporters, which releases its own partial locks before rethrowing. So the
            // first argument is true only when this method never held any lock.
            return SelectAndLockTransportersResponse.fail(lockContainers == null, t);
        }
    }

    /**
     * Holder for the five values read in the single closure, so they can be returned together as
     * one generic T.
     */
    private static final class ReassignTargets {
        private final TransporterHost sourceTransporterHost;
        private final TransporterHost targetTransporterHost;
        private final Job job;
        private final JobOptions options;
        private final Identifiable sourceObject;

        private ReassignTargets(TransporterHost sourceTransporterHost,
                                TransporterHost targetTransporterHost,
                                Job job,
                                JobOptions options,
                                Identifiable sourceObject) {
            this.sourceTransporterHost = sourceTransporterHost;
            this.targetTransporterHost = targetTransporterHost;
            this.job = job;
            this.options = options;
            this.sourceObject = sourceObject;
        }
    }

    private Map<Long, LoadDetailsRequestHolder> createTransporterLoadMap(boolean lockSourceTransporter,
                                                                         boolean lockTargetTransporter,
                                                                         Integer diskCount,
                                                                         TransporterHost sTransporterHost,
                                                                         TransporterHost tTransporterHost,
                                                                         @N TransporterHost proxyTransporterHost) {
        // Hosts are compared by id, not by reference, since the same host may appear as different
        // loaded instances. Source and target ids must be non-null.
        boolean sameTransporter = sTransporterHost.getId().equals(tTransporterHost.getId());

        Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();
        LoadDetailsRequestHolder sTransporterLoad = new LoadDetailsRequestHolder();
        // && binds tighter than ||, so this reads lockSource || (lockTarget && same). When source
        // and target are one host, no target entry is added below, so the target's disk-mount load
        // goes on the shared entry. Example: same host, lockTarget true, diskCount 4 gives that
        // host DISK_MOUNT 1 and no GENERIC_TASK.
        if (lockSourceTransporter || lockTargetTransporter && sameTransporter) {
            sTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT, 1);
        } else if (diskCount != null && diskCount > 0) {
            sTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
        }

        // The source entry is always present, even with no load set, which happens when nothing is
        // locked and diskCount is null or 0.
        loadMap.put(sTransporterHost.getId(), sTransporterLoad);
        if (!sameTransporter) {
            LoadDetailsRequestHolder tTransporterLoad = new LoadDetailsRequestHolder();
            if (lockTargetTransporter) {
                tTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT, 1);
            } else if (diskCount != null && diskCount > 0) {
                tTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
            }

            loadMap.put(tTransporterHost.getId(), tTransporterLoad);
        }

        // The proxy gets an entry only when it is a third distinct host, and it never gets a
        // disk-mount load. Example: lockSource false, lockTarget true, diskCount 3, three distinct
        // hosts gives source GENERIC_TASK 3, target DISK_MOUNT 1, proxy GENERIC_TASK 3.
        if (proxyTransporterHost != null && !proxyTransporterHost.getId().equals(sTransporterHost.getId())
                && !proxyTransporterHost.getId().equals(tTransporterHost.getId())) {
            LoadDetailsRequestHolder proxyTransporterLoad = new LoadDetailsRequestHolder();
            if (diskCount != null && diskCount > 0) {
                proxyTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
            }

            loadMap.put(proxyTransporterHost.getId(), proxyTransporterLoad);
        }
        return loadMap;
    }

    /**
     * Responses are built as (source, target), and isSource says which side the replacement stands
     * for. Primary-only mode notifies and fails. Auto mode keeps the other host and leaves the
     * replaced side null. Manual mode validates the replacement in place of the original.
     */
    private ValidateTransportersResponse validateReplacementTransporter(SelectAndLockTransportersRequest request,
                                                                        Job job,
                                                                        Identifiable sourceObject,
                                                                        Identifiable sourceLu,
                                                                        Identifiable targetLu,
                                                                        TransporterHost transporterHost,
                                                                        TransporterHost replacementTransporterHost,
                                                                        CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
                                                                        TransporterHost otherTransporterHost,
                                                                        boolean isSource, boolean useRemoteHostnameResolution) throws Exception {
        CommonConstants.HvType hvType = request.getHvType();
        Job.TYPE jobType = request.getJobType();
        EventConstants.ACTIVITY activity = request.getActivity();
        SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();

        // Only the primary transporter may be used
        if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                    "services.transporter.selection.vm.ahdoc.prohibited");
            // The notification is sent before the failure is returned, so it fires on every
            // primary-only rejection.
            notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType,
                    transporterHost, otherTransporterHost, sourceLu, sourceObject, activity);
            return new ValidateTransportersResponse(
                    SelectAndLockTransportersResponse.failInvalidManualSetup());
        }

        // Auto selection mode
        if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            return isSource
                    ? new ValidateTransportersResponse(null, otherTransporterHost)
                    : new ValidateTransportersResponse(otherTransporterHost, null);
        }

        // This alarm is raised whenever a manual replacement is tried, before its validity is
        // known.
        alarm(new ManualTransporterNotAvailableWithReplacementAlarm(
                job, siteRecoveryAction, transporterHost, replacementTransporterHost));

        boolean validate = isSource
                ? validateManualTransporters(
                job, hvType, sourceObject, replacementTransporterHost, otherTransporterHost, null, null,
                sourceLu, targetLu, request.getSourceObject(), useRemoteHostnameResolution)
                : validateManualTransporters(
                job, hvType, sourceObject, otherTransporterHost, replacementTransporterHost, null, null,
                sourceLu, targetLu, request.getSourceObject(), useRemoteHostnameResolution);

        // Replacement transporter is not valid: raise an alarm and fail with invalid manual setup
        if (!validate) {
            alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                    "services.transporter.selection.vm.ahdoc.prohibited");
            // A second, separate alarm is raised when the manual replacement itself fails
            // validation.
            alarm(new EventJoex29(
                    job,
                    siteRecoveryAction,
                    replacementTransporterHost,
                    sourceObject,
                    describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
            return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
        }
        return isSource
                ? new ValidateTransportersResponse(replacementTransporterHost, otherTransporterHost)
                : new ValidateTransportersResponse(otherTransporterHost, replacementTransporterHost);
    }

    /**
     * Checks the candidate first, and the replacement mode decides only when it is invalid.
     * Primary-only fails, auto returns no host and no failure, and otherwise the manual
     * replacement is tried.
     */
    private ValidateTransportersResponse selectSourceTransporter(SelectAndLockTransportersRequest request, Job job,
                                                                 Identifiable sourceHost, Identifiable sourceVm,
                                                                 TransporterHost candidateTransporter,
                                                                 TransporterHost candidateReplacementTransporter,
                                                                 CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
                                                                 boolean tTransporterFixed,
                                                                 boolean isTargetTransporterSame,
                                                                 Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                                                                 Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                                                 Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                                                 TransporterHost tTransporterHost) {
        CommonConstants.HvType hvType = request.getHvType();
        ValidateTransportersResponse response;

        boolean validateSourceTransporter = validateSourceTransporter(candidateTransporter,
                candidateReplacementTransporter, replacementTransporterMode, job,
                request.getSiteRecoveryAction(), request.getActivity(),
                sourceHost, sourceVm, sourceTransporterCandidates,
                targetTransporterCandidates, transporterToTransporter,
                isTargetTransporterSame, tTransporterFixed, tTransporterHost, request.getSrcInfo(), hvType);
        if (validateSourceTransporter) {
            response = new ValidateTransportersResponse(candidateTransporter, null);
        } else if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            // Transporter is not valid and no replacement is allowed
            response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
        } else if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(null, null);
        } else {
            // autoReplacement mode is not set - check replacement
            boolean validateReplacementTh = validateSourceTransporter(candidateReplacementTransporter, null,
                    CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, job,
                    request.getSiteRecoveryAction(), request.getActivity(),
                    sourceHost, sourceVm, sourceTransporterCandidates,
                    targetTransporterCandidates, transporterToTransporter,
                    isTargetTransporterSame, tTransporterFixed, tTransporterHost, request.getSrcInfo(), hvType);
            if (validateReplacementTh) {
                response = new ValidateTransportersResponse(candidateReplacementTransporter, null);
            } else {
                // Replacement transporter is not valid either
                response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
            }
        }
        return response;
    }

    /**
     * Mirror of selectSourceTransporter for the target side. The chosen host is placed in the
     * second slot of the response.
     */
    private ValidateTransportersResponse selectTargetTransporter(SelectAndLockTransportersRequest request, Job job,
                                                                 Identifiable targetHost, Identifiable sourceVm,
                                                                 TransporterHost candidateTransporter,
                                                                 TransporterHost candidateReplacementTransporter,
                                                                 CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
                                                                 boolean sTransporterFixed,
                                                                 Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                                                                 Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                                                 Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                                                 TransporterHost sTransporterHost) {
        CommonConstants.HvType hvType = request.getHvType();
        ValidateTransportersResponse response;

        boolean validateTargetTransporter = validateTargetTransporter(candidateTransporter,
                candidateReplacementTransporter, replacementTransporterMode,
                job, request.getSiteRecoveryAction(), request.getActivity(),
                targetHost, sourceVm, sourceTransporterCandidates,
                targetTransporterCandidates, transporterToTransporter,
                sTransporterFixed, sTransporterHost, request.getSrcInfo(), hvType);
        if (validateTargetTransporter) {
            response = new ValidateTransportersResponse(null, candidateTransporter);
        } else if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
        } else if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(null, null);
        } else {
            // As on the source side, the replacement is checked with mode NONE and no replacement
            // of its own.
            boolean validateReplacementTransporter = validateTargetTransporter(candidateReplacementTransporter,
                    null, CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, job, request.getSiteRecoveryAction(),
                    request.getActivity(), targetHost, sourceVm, sourceTransporterCandidates,
                    targetTransporterCandidates, transporterToTransporter,
                    sTransporterFixed, sTransporterHost, request.getSrcInfo(), hvType);
            if (validateReplacementTransporter) {
                response = new ValidateTransportersResponse(null, candidateReplacementTransporter);
            } else {
                response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
            }
        }
        return response;
    }

    /**
     * Locks source, then target, then proxy, all with the same owner and a reason derived from the
     * job type. The returned list is in that order and owned by the caller, who must pass it to
     * unlock. On any failure nothing stays locked.
     */
    protected List<LockContainer> lockTransporters(TransporterHost sTransporterHost,
                                                   TransporterHost tTransporterHost,
                                                   @N TransporterHost proxyTransporterHost,
                                                   Job job) throws Exception {
        List<LockContainer> lockContainers = new ArrayList<>();
        try {
            // getLockReason can throw for unsupported job types. That happens before any lock is
            // taken, so nothing needs releasing.
            LockingConstants.LOCK_REASON lockReason = getLockReason(job);
            LockOwner lockOwner = LockOwner.create(Lang.get("services.transporter.lock.job.run"));

            LockTransporterForProcessingRequest sourceRequest = new LockTransporterForProcessingRequest(
                    sTransporterHost, lockOwner, lockReason, false, true, false);
            LockContainer lock = transporterService.lockTransporterForProcessing(sourceRequest);
            // The lock is added to the list before it is asserted, so a lock that comes back
            // unlocked is still passed to unlock by the catch below.
            lockContainers.add(lock);
            LockUtils.assertLocked(lock);

            // Lock the target transporter only if it differs from the source one
            if (!sTransporterHost.getId().equals(tTransporterHost.getId())) {
                LockTransporterForProcessingRequest targetRequest = new LockTransporterForProcessingRequest(
                        tTransporterHost, lockOwner, lockReason, false, true, false);
                lock = transporterService.lockTransporterForProcessing(targetRequest);
                lockContainers.add(lock);
                LockUtils.assertLocked(lock);
            }

            // The proxy is optional and is locked only when it is neither the source nor the
            // target host.
            if (proxyTransporterHost != null && !proxyTransporterHost.getId().equals(sTransporterHost.getId())
                    && !proxyTransporterHost.getId().equals(tTransporterHost.getId())) {
                LockTransporterForProcessingRequest proxyRequest = new LockTransporterForProcessingRequest(
                        proxyTransporterHost, lockOwner, lockReason, false, true, false);
                lock = transporterService.lockTransporterForProcessing(proxyRequest);
                lockContainers.add(lock);
                LockUtils.assertLocked(lock);
            }
            return lockContainers;
        } catch (Throwable t) {
            // Releases whatever was locked so far and rethrows the original throwable. Java's
            // precise rethrow lets this compile under "throws Exception" because t is effectively
            // final.
            unlock(lockContainers);
            throw t;
        }
    }

    /**
     * Hook to handle the power state of the source and target transporter hosts. Does nothing by default.
     *
     * @param sTransporterHost A source transporter host
     * @param tTransporterHost A target transporter host
     * @param sourceObject     The source object the job operates on
     * @param isRetry          Whether the transporters are being selected again
     */
    protected void handleTransporterPowerState(TransporterHost sTransporterHost, TransporterHost tTransporterHost,
                                               Identifiable sourceObject, boolean isRetry) throws TransporterServiceException {
        // do nothing
    }

    /**
     * Maps each supported job type to its lock reason, with FILE_LEVEL sharing the backup reason.
     * Any other type throws FeatureNotSupportedException, so a new job type that locks
     * transporters needs a case here.
     */
    protected LockingConstants.LOCK_REASON getLockReason(Job job) {
        LockingConstants.LOCK_REASON lockReason;
        switch (job.getType()) {
            case FILE_LEVEL:
            case BACKUP:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_JOB_RUN;
                break;
            case REPLICATION:
                lockReason = LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN;
                break;
            case REAL_TIME_REPLICATION:
                lockReason = LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN;
                break;
            case BACKUP_COPY:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
                break;
            case RECOVERY_VMS:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN;
                break;
            case REPLICA_FAILOVER:
                lockReason = LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN;
                break;
            case REPLICA_FAILBACK:
                lockReason = LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN;
                break;
            case FLASH_BOOT:
                lockReason = LockingConstants.LOCK_REASON.FLASH_BOOT;
                break;
            case SITE_RECOVERY:
                lockReason = LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE;
                break;
            default:
                throw new FeatureNotSupportedException("not supported job type");
        }
        return lockReason;
    }

    /**
     * Accepts null and releases each container in list order through the transporter service.
     */
    protected void unlock(List<LockContainer> lockContainers) {
        if (lockContainers != null) {
            lockContainers.forEach(transporterService::unlock);
        }
    }

    /**
     * Runs in a read-only transaction that is not rolled back for any throwable. Every error is
     * logged and swallowed, so callers never see a release failure.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void unlockTransporters(UnlockTransportersRequest request) {
        try {
            SelectAndLockTransportersResponse initialResponse = request.getTransporterLockResponse();
            // Only a successful response holds locks. Failed selections have already released
            // theirs, either inside lockTransporters or in the catch of
            // selectAndLockTransportersAgain.
            if (initialResponse != null
                    // Was able to lock
                    && initialResponse.isSuccess()) {
                // If an unlock throws, the load removal below is skipped and the error is only
                // logged.
                unlock(initialResponse.getLockContainers());
                // Allocated load is removed by the request id of the original load result, and
                // only when one exists.
                if (request.getTransporterLoadResult() != null) {
                    transporterService.removeTransporterLoad(
                            new RemoveTransporterLoadRequest(request.getTransporterLoadResult().getRequestId()));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
