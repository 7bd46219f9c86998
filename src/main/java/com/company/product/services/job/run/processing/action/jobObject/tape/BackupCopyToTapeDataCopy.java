/*
 * Copies backup-copy savepoints from a source repository onto a tape cartridge as one step of a
 * job object run, extending AbstractTapeBackupCopyDataCopy with tape-specific hooks. run stores
 * the parent context, the job object context and the last response in fields, and
 * collectAffectedSavepoints, postRun, runCleanupAfterMainRun and stop read them later.
 * collectAffectedSavepoints chooses which source savepoints to copy and which target savepoints
 * expire, according to the retention mode. doBeforeCallPlugin marks the cartridge WRITING and
 * opens a write activity keyed by an operation UUID kept in the tape state. doAfterJobResponse
 * closes that activity and records the outcome on the cartridge; when the tape is full or
 * write-protected it ejects it, selects resources again and calls createSavepoint once more.
 * doAfterCopySavepoints writes expiry dates and links previous UUIDs, and postRun, cleanup and
 * stop release or reset the tape and bandwidth resources.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.tape.TapeResourceState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup its own instance, which the per-run fields below depend on:
 * run writes them, and the later callbacks of the same run read them.
 */
@Component(BackupCopyToTapeDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BackupCopyToTapeDataCopy
    extends AbstractTapeBackupCopyDataCopy
    implements SupportsCleanupJoRun, SupportsPostJoRun
{
    /**
     * Used as the component name, so lookups by this string resolve to this class.
     */
    public static final String BEAN_NAME = "BackupCopyToTapeDataCopy";

    /**
     * Creation time of a target savepoint mapped to its expiry date. determineSurvivors fills it
     * in rule mode, and doAfterCopySavepoints fills it under custom retention; it is then passed
     * to tapeBackupService.updateExpiredDate.
     */
    private Map<DateTime, DateTime> expiredMap = new HashMap<>();
    /**
     * Creation times of savepoints that never expire; empty unless the rule branch replaces it
     * with the survivors response.
     */
    private Set<DateTime> neverExpiredList = new HashSet<>();
    /**
     * Parent run context captured by run. It is null until run is called, and
     * runCleanupAfterMainRun and stop skip their work while it is null.
     */
    private JobRunContext         jobRunContext;
    /**
     * Volatile so that stop and runCleanupAfterMainRun, which copy it into a local before using
     * it, see the value run last wrote even when they run on another thread.
     */
    private volatile JobObjectRunContext currentJobObjectRunContext;
    /**
     * Result of the latest run; postRun resets prepared resources when it failed and releases them
     * otherwise, including when it is still null.
     */
    private RunJobObjectActionResponse lastRunResponse;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
    {
        // Both contexts are stored before delegating, so any hook reached during super.run that
        // reads these fields sees this request's values.
        jobRunContext = request.getParentContext();
        currentJobObjectRunContext = request.getContext();
        // Kept for postRun, which decides between resetting and releasing resources from it.
        lastRunResponse = super.run(request);
        return lastRunResponse;
    }

    @Override
    protected void assertSupportedJob(Job job)
        throws JobRunnerException
    {
        // Only BACKUP_COPY jobs pass the base check, and the check below then also demands a TAPE
        // target storage type.
        Job.TYPE[] requiredJobType = {Job.TYPE.BACKUP_COPY};
        assertSupportedJob(job,
            CollectionUtils.set(requiredJobType)
        );
        if (Job.TARGET_STORAGE_TYPE.TAPE != job.getTargetStorageType()) {
            // Any other target storage type is rejected with the localized not-supported message.
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    @Override
    protected boolean shouldUseSourceSavepointType(
        boolean isTargetIncrementalWithFullBackups,
        BackupObjectStorage sourceStorage,
        BackupObjectStorage targetStorage,
        JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode
    )
    {
        // Always false whatever the arguments, so the source savepoint type is never carried over
        // to the tape target.
        return false;
    }

    @Override
    protected boolean isTargetIncrementalWithFullBackup(StorageType targetStorageType) {
        // The tape target is always treated as incremental with full backups, whatever storage
        // type is passed.
        return true;
    }

    @Override
    public Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(
        SourceObject jobObject,
        boolean isIncrementalWithFullBackups,
        boolean fullBackup,
        JobObjectRunContext jobObjectRunContext,
        RunJobObjectActionRequest request
    )
        throws Exception
    {
        jobObject = gr.reattach(jobObject);
        // Job and backup objects are read from the reattached job object, not from the argument as
        // passed in.
        Job job = jobObject.getJob();
        BackupObject targetBo = getTargetBo(jobObject);
        BackupObject sourceBo = getSourceBo(jobObject);

        // Source candidates are the source backup object's savepoints that are valid for backup
        // copy; targets are the completed savepoints on tape, or an empty list while no target
        // backup object exists yet.
        List<Savepoint> sourceSavepoints = savepointService.getValidSavepointsForBackupCopy(sourceBo);
        List<Savepoint> targetSavepoints = targetBo == null ? new ArrayList<>(0) :
                tapeBackupService.getCompletedSavepoints(targetBo);
        DateTime latestTargetSpDate = null;
        // latestTargetSpDate stays null for an empty target, which later lets every surviving
        // source savepoint pass the newer-than check.
        if(!targetSavepoints.isEmpty()) {
            // last one is the latest savepoint
            latestTargetSpDate = targetSavepoints.get(targetSavepoints.size() - 1).getCreated();
        }
        StringBuilder logBuilder = new StringBuilder();
        List<Savepoint> spToCopyList = new ArrayList<>();
        List<Savepoint> expiredTodayList = new ArrayList<>();
        // The three flags below come from the run context and job options and are combined into
        // the retention mode and into whether this run creates savepoints that carry an expiration
        // date.
        boolean hasCustomRetentionSetting = jobRunContext.hasCustomRetentionSetting();
        boolean hasMaxSavePointCount = job.getJobOptions().getMaxSavepointCount() != null && job.getJobOptions().getMaxSavepointCount() > 0;
        boolean isCopyOneLatestOnly = jobRunContext.isCopyOneLatestOnly();
        JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, hasCustomRetentionSetting, isCopyOneLatestOnly, hasMaxSavePointCount);
        boolean isJobRunCreateSavepointWithExpirationDate = isJobRunCreateSavepointWithExpirationDate(job, hasCustomRetentionSetting, isCopyOneLatestOnly, hasMaxSavePointCount);

        // determine savepoints to copy and savepoints to expire
        if (!isForever(savepointRetentionMode) && !isJobRunCreateSavepointWithExpirationDate) {
            // This branch is reached only when the mode is not FOREVER and the run does not create
            // savepoints with an expiration date. For any mode other than rule-set, it leaves both
            // result lists empty.
            if (isRuleSet(savepointRetentionMode)) {
                // One candidate map is keyed by creation time. Target savepoints go in first, and
                // a source savepoint is added only when no target savepoint shares its time, so a
                // target entry is never replaced.
                Map<DateTime, Savepoint> timestampSavepointMap = new HashMap<>(sourceSavepoints.size());
                Map<DateTime, Savepoint> targetTimestampSavepointMap = targetBo == null ? Collections.emptyMap() : new HashMap<>(targetSavepoints.size());
                if(targetBo != null) {
                    for (Savepoint sp : targetSavepoints) {
                        timestampSavepointMap.put(sp.getCreated(), sp);
                        targetTimestampSavepointMap.put(sp.getCreated(), sp);
                    }
                }
                for (Savepoint sp : sourceSavepoints) {
                    if(!targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                        // Source candidates are retyped FULL or INCREMENTAL according to
                        // fullBackup, except in copy-one-latest mode. This changes the Savepoint
                        // objects themselves, and those same objects can end up in spToCopyList.
                        if (isIncrementalWithFullBackups && !isCopyOneLatestOnly) {
                            sp.setType(fullBackup ? Savepoint.TYPE.FULL : Savepoint.TYPE.INCREMENTAL);
                        }
                        timestampSavepointMap.put(sp.getCreated(), sp);
                    }
                }
                // Retention is applied from the newest target savepoint, or from no date when the
                // tape holds none.
                DateTime applyRetentionFrom = CollectionUtils.isNotNullAndNotEmpty(targetSavepoints) ?
                    targetSavepoints.get(targetSavepoints.size() - 1).getCreated() : null;
                // Survivors are computed over the merged target and source candidates with the
                // job's keep counts. The tape flag and the incremental-type flag are always set
                // here.
                DetermineSurvivorsResponse response = savepointService.determineSurvivors(
                    new DetermineSurvivorsRequest()
                        .setCandidates(timestampSavepointMap)
                        .setHasIncrementalSavepointType(true)
                        .setMaxSavepointCount(job.getJobOptions().getMaxSavepointCount())
                        .setKeepDayCount(job.getJobOptions().getKeepDayCount())
                        .setKeepMonthCount(job.getJobOptions().getKeepMonthCount())
                        .setKeepWeekCount(job.getJobOptions().getKeepWeekCount())
                        .setKeepYearCount(job.getJobOptions().getKeepYearCount())
                        .setKeepImmutableCount(job.getJobOptions().getKeepImmutableCount())
                        .setTargetItem(targetBo)
                        .setBackupToTape(true)
                        .setApplyRetentionFrom(applyRetentionFrom)
                );
                // Survivors become a set for constant-time lookup; null maps or sets in the
                // response are replaced with empty ones, so the later contains checks never hit
                // null.
                Set<DateTime> survivedSet = new HashSet<>(response.getSurvivors());
                expiredMap = response.getExpiredMap() != null ? response.getExpiredMap() : new HashMap<>();
                neverExpiredList = response.getNeverExpiredList() != null ? response.getNeverExpiredList() : new HashSet<>();
                // Copy-one-latest with incremental chains copies at most one savepoint: the newest
                // survivor, set to FULL, and only when it is not already on tape. For example, if
                // the survivors are a target savepoint from day 1 and a source one from day 3, day
                // 3 is copied as FULL; if the newest survivor is a target one, nothing is copied.
                if(isCopyOneLatestOnly && isIncrementalWithFullBackups) {
                    // for copy one latest forward incremental, copy only the latest survived savepoint as FULL
                    List<Savepoint> survivedSavePoints = survivedSet.stream().filter(timestampSavepointMap::containsKey)
                        .map(timestampSavepointMap::get).collect(Collectors.toList());
                    Savepoint latestSavePoint = CollectionUtils.isNotNullAndNotEmpty(survivedSavePoints) ?
                        Collections.max(survivedSavePoints, Comparator.comparing(Savepoint::getCreated))
                        : null;
                    if (latestSavePoint != null && survivedSet.contains(latestSavePoint.getCreated())
                        && !targetTimestampSavepointMap.containsKey(latestSavePoint.getCreated())) {
                        latestSavePoint.setType(Savepoint.TYPE.FULL);
                        spToCopyList.add(latestSavePoint);
                    }
                } else {
                    // Otherwise every surviving source savepoint that is absent from the target
                    // and strictly newer than the newest target savepoint is copied. With the
                    // target newest at 10:00, a surviving source at 09:00 is skipped and one at
                    // 11:00 is copied.
                    for (Savepoint sp : sourceSavepoints) {
                        if (survivedSet.contains(sp.getCreated())
                            && !targetTimestampSavepointMap.containsKey(sp.getCreated())
                            // only copy savepoints newer than the latest target savepoint
                            && (latestTargetSpDate == null || sp.getCreated().getMillis() > latestTargetSpDate.getMillis())
                        ) {
                            spToCopyList.add(sp);
                        }
                    }
                }
                // target savepoints that neither never expire nor have an expiration date
                expiredTodayList = targetSavepoints.stream()
                    .filter(sp -> !neverExpiredList.contains(sp.getCreated()) && !expiredMap.containsKey(sp.getCreated()))
                    .collect(Collectors.toList());
            }
        }
        else if(!isForever(savepointRetentionMode)
            && (job.getScheduleRetention() || !isJobRunCreateSavepointWithExpirationDate)){
            // Reached when the mode is not FOREVER, the run creates savepoints with an expiration
            // date and the job has schedule retention. Any throwable is only reported, and entries
            // added before the failure stay in spToCopyList.
            try {
                // Target creation times are collected once, so each source savepoint can be
                // checked against them directly.
                Set<DateTime> targetSpSet = new HashSet<>();
                for (Savepoint sp : targetSavepoints)
                {
                    targetSpSet.add(sp.getCreated());
                }
                // Source savepoints and target times are logged first; the copy and expired lists
                // are appended after the branches.
                logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info",
                    CollectionUtils.toString(sourceSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList())),
                    CollectionUtils.toString(targetSpSet)));

                for (Savepoint sp : sourceSavepoints) {
                    // duplication check
                    boolean isExist = spToCopyList.stream().anyMatch((t) -> t.getCreated().getMillis() == sp.getCreated().getMillis());
                    if(isExist) {
                        continue;
                    }
                    if(!targetSpSet.contains(sp.getCreated())) {
                        // Returns either the missing part of the savepoint's full/incremental
                        // chain or just the savepoint itself, depending on custom retention.
                        List<Savepoint> savepoints = getDependSavepointChain(
                            isIncrementalWithFullBackups, jobRunContext, targetSpSet, sp
                        );
                        if(!savepoints.isEmpty()) {
                            spToCopyList.addAll(savepoints);
                        }
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        } else {
            // Used for FOREVER mode, or for expiring savepoints without schedule retention. Every
            // source savepoint with no target at the same millisecond is copied, and nothing is
            // expired because expiredTodayList stays empty.
            spToCopyList.addAll(sourceSavepoints.stream().filter(sourceSp ->
                targetSavepoints.stream()
                    .noneMatch(targetSp -> targetSp.getCreated().getMillis() == sourceSp.getCreated().getMillis())
            ).collect(Collectors.toList()));
        }

        // The summary appends the copy list and the expired list to whatever the branch logged and
        // writes it as one info line, prefixed with the job.
        logBuilder.append(", ");
        logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info",
            CollectionUtils.toString(spToCopyList.stream().map(Savepoint::toString2).collect(Collectors.toList()))));

        logBuilder.append(", ");
        logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.expired.info",
            CollectionUtils.toString(expiredTodayList.stream().map(Savepoint::toString2).collect(Collectors.toList()))));

        alerter.info(Options.prefixedBy(job), logBuilder.toString());
        // Left holds the savepoints to copy to tape, right holds the target savepoints that
        // neither never expire nor have an expiry entry.
        return new ImmutablePair<>(spToCopyList, expiredTodayList);
    }

    /**
     * With incremental chains, returns every chain member missing from the target, but only if at
     * least one missing member has a custom retention date after the job start; otherwise it
     * returns an empty list. Without chains, returns the checked savepoint unless its retention
     * date lies before the job start, so a null date keeps it.
     */
    private List<Savepoint> getDependSavepointChain(
        boolean isIncrementalWithFullBackups, JobRunContext jobRunContext, Set<DateTime> targetSpSet, Savepoint checkedSavepoint
    )
        throws SavepointServiceException
    {
        DateTime expired;
        List<Savepoint> savepoints = new ArrayList<>();
        if (isIncrementalWithFullBackups) {
            List<Savepoint> chainSavepoints = savepointService.getChainFullIncSavepointList(checkedSavepoint);
            // keep the whole chain if any of its missing savepoints is still valid
            boolean keepChain = false;
            // Members already on tape are ignored; the first missing member whose retention date
            // is later than the job start is enough to keep the chain, and a null date never keeps
            // it.
            for(Savepoint s: chainSavepoints) {
                if (targetSpSet.contains(s.getCreated())) {
                    continue;
                }

                expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(
                    s.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount()
                );
                if (expired != null && expired.isAfter(jobRunContext.getJobStarted().getMillis())) {
                    keepChain = true;
                    break;
                }
            }
            // When the chain is kept, all of its members not on tape are returned in chain order,
            // including members whose own dates have passed.
            if (keepChain) {
                for(Savepoint savepoint: chainSavepoints) {
                    if (!targetSpSet.contains(savepoint.getCreated())) {
                        savepoints.add(savepoint);
                    }
                }
            }
        }
        else {
            // only copy the savepoint which is valid
            expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(
                checkedSavepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount()
            );
            // isBefore is strict, so a retention date equal to the job start still counts as valid
            // and the savepoint is copied.
            boolean isExpired = expired != null && expired.isBefore(jobRunContext.getJobStarted().getMillis());
            if (!isExpired) {
                savepoints.add(checkedSavepoint);
            }
        }
        return savepoints;
    }

    @Override
    protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) {
        // The source storage is the repository of the backup object found by the job object's
        // source vid.
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        return gr.reattach(sourceItem.getRepository());
    }

    @Override
    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) {
        // The target storage is the cartridge held in the tape job state, which is why callers
        // cast the result to TapeCartridge.
        TapeResourceState tapeCartridgeState = getTapeJobState(jobObjectRunContext);
        return gr.reattach(tapeCartridgeState.getTapeCartridge());
    }

    @Override
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(
        RunJobObjectActionRequest request, Savepoint savepoint
    )
    {
        // Resource selection runs here through the same doSelect call used after a tape change,
        // and its response is returned as is.
        return backupCopyRepositoryToTapeJobService.doSelect(request);
    }

    @Override
    protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable
    {
        // The device holding the cartridge and its integration are resolved first, because the
        // activity event is emitted through that integration.
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        TapeResourceState tapeCartridgeState = getTapeJobState(jobObjectRunContext);
        TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
        TapeDevice targetDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);
        TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(targetDevice);
        // The cartridge is marked WRITING; doAfterJobResponse sets it back to ONLINE.
        tapeCartridgeService.updateStatus(
            targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING
        );
        // assign a new operation UUID if none is set yet
        if (tapeCartridgeState.getTapeCartridgeOperationUuid() == null) {
            // A new UUID is made only when none is open, so repeated calls within one write emit a
            // single STARTED event. doAfterJobResponse clears the UUID after a tape change, so the
            // retry opens a fresh activity.
            tapeCartridgeState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
            // generate activity event for cartridge - WRITE
            integration.generateActivity(
                targetCartridge,
                tapeCartridgeState.getTapeCartridgeOperationUuid(),
                AbstractTapeJobEvent.ACTION.WRITE,
                AbstractTapeJobEvent.TYPE.STARTED,
                null,
                null,
                getCurrentInitiator(jobRunContext),
                jobRunContext.getInitiatedByInfo()
            );
        }
    }

    @Override
    protected SourceObject getAndResetTargetBo(
        final SourceObject jobObject, final boolean crossTapes
    )
        throws JobRunnerException
    {
        // Any failure inside the write closure is rethrown wrapped in JobRunnerException.
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Do NOT wipe state for Forced Full jobs — targetVid == null is expected and correct
                    if (jobObject.hasFlag(2L)) {
                        return (T) jobObject;
                    }
                    BackupObject targetBo = InventoryUtils.get(gr, jobObject.getTargetVid());
                    // An existing target with no complete savepoint is dropped, together with its
                    // custom state, unless crossTapes is set, in which case an empty target is
                    // kept.
                    if(targetBo != null && !crossTapes && !tapeBackupService.hasCompleteSavepoint(targetBo)) {
                        // normally, target BO should have at least one savepoint
                        // if not, we should create new target backup object.
                        jobObject.setTargetVid(null);
                        jobObject.setCustomState(null);
                        return (T) gr.saveAndFlush(jobObject);
                    }
                    // job objects without custom state get a new target
                    if(jobObject.getCustomState() == null) {
                        jobObject.setTargetVid(null);
                        return (T) gr.saveAndFlush(jobObject);
                    }
                    return (T) jobObject;
                }
            });
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    @Override
    protected RunJobObjectActionResponse doAfterJobResponse(
        JobObjectRunContext jobObjectRunContext,
        RunDataCopyResponse runDataCopyResponse,
        Savepoint savepoint,
        JobObjectRunListener jobObjectRunListener,
        boolean fullBackup,
        JobConstants.FULL_BACKUP_MODE fullBackupMode,
        RunJobObjectActionRequest runJobObjectActionRequest,
        String prevSpUuid,
        String internalSpIdentifier,
        DateTime copyDate,
        boolean isIncrementalWithFullBackups,
        String targetStorageVid
    )
        throws Throwable {
        // The response is built from the plugin result before any cartridge handling, and every
        // branch below works on it.
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

        TapeResourceState tapeJobState = getTapeJobState(jobObjectRunContext);
        TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
        TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(targetCartridge);
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        // The delay-completion mark is reset on every response;
        // markDelayCompletionAfterDriveEmptyIfNeeded on the failure path may set it again.
        if(tapeJobState instanceof TapeMultiDriveJobObjectState) {
            ((TapeMultiDriveJobObjectState)tapeJobState).setDelayCompletionAfterDriveEmpty(false);
        }
        // The cartridge leaves WRITING before any outcome handling, so the status is restored even
        // if a later step throws.
        tapeCartridgeService.updateStatus(
            targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE
        );

        // Only results that are neither OK nor stopped enter this branch; fail is handled
        // separately from the other non-OK results.
        if (!response.isOk() && !response.isStopped()) {
            if(response.isFail()) {
                BackupCopyFinishedJobStateInfo jobStateInfo = getJobStateOnFailedResponse(runDataCopyResponse);
                // A failed response can still carry a plugin state of SUCCEEDED, and in that case
                // the write activity is closed as OK instead of FAILED.
                boolean jobStateInfoSucceeded = (jobStateInfo != null
                    && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == jobStateInfo.getState());
                String reason = backupCopyRepositoryToTapeJobService.convertToReasonText(runDataCopyResponse.getPluginReason());
                Event latestEvent = null;
                // When the plugin reason has no text, the latest alarm for this job, source and
                // cartridge is attached to the activity instead.
                if(reason == null) {
                    latestEvent = backupCopyRepositoryToTapeJobService.getLatestAlarm(
                        jobObjectRunContext.getJob(),
                        jobObjectRunContext.getSourceObject(),
                        targetCartridge
                    );
                }
                integration.generateActivity(
                    targetCartridge,
                    tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.WRITE,
                    jobStateInfoSucceeded? AbstractTapeJobEvent.TYPE.OK :
                        AbstractTapeJobEvent.TYPE.FAILED,
                    reason,
                    latestEvent,
                    getCurrentInitiator(jobRunContext),
                    jobRunContext.getInitiatedByInfo()
                );
                // Clearing the UUID means the next doBeforeCallPlugin opens a new activity and
                // finalizePendingWriteActivity does nothing.
                tapeJobState.setTapeCartridgeOperationUuid(null);

                if(jobStateInfoSucceeded) {
                    // When some data was copied, the cartridge UUID is remembered, so the next
                    // successful response passes isLast as true for the savepoints split across
                    // tapes.
                    if(jobStateInfo.getTotalCopied() > 0) {
                        tapeJobState.setPreviousCartridgeUuid(targetCartridge.getUuid());
                        // do the expire info update for successfully copied
                        alerter.l7info(Options.prefixedBy(targetCartridge), "services.tape.jo.datacopy.to.tape.failed.and.coppied",
                            jobStateInfo.getTotalCopied());
                        // Expiry information is recorded for the copied part, with isLast false
                        // and no custom retention values.
                        dataCopyProcessingService.analyzeBackupObjectTarget(
                            runDataCopyResponse, jobObjectRunContext.getSourceObject(),
                            jobObjectRunContext.getSrcInfo(), response.isStopped(),
                            targetCartridge, (BackupCopyJob) getLastPluginJob(),
                            jobObjectRunContext.getJobExecutionStep(), false,
                            null, null
                        );

                        SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
                        BackupObject targetBo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                        // The cartridge's last info is set to BACKUP_FULL with the execution start
                        // time, but only when a target backup object exists.
                        if (targetBo != null) {
                            JobExecution lastJobExecution = gr.reattach(jobObjectRunContext.getJobExecutionStep().getJobExecution());
                            tapeCartridgeService.updateLastInfo(
                                targetCartridge, lastJobExecution.getStarted(),
                                TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL
                            );
                        }
                        tapeCartridgeService.checkUnscannedCartridges();
                    }
                }
                boolean isChangeTape = false;
                // A full tape or a write-protected tape both mean the write must continue on
                // another cartridge; any other reason keeps the current one.
                if(ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL.
                    equals(runDataCopyResponse.getPluginReason())) {
                    // chang tape during this job run.
                    isChangeTape = true;
                    // set full back up state when the cartridge is being split
                    tapeCartridgeService.updateState(
                        targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL
                    );
                }
                else if(ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED.
                    equals(runDataCopyResponse.getPluginReason())) {
                    isChangeTape = true;
                    // mark as write protected
                    tapeCartridgeService.updateProtect(
                        targetCartridge.getId(), true
                    );
                }
                // The cartridge is reattached before logging, so the message shows its updated
                // state.
                if(isChangeTape) {
                    targetCartridge = gr.reattach(targetCartridge);
                    alerter.l7info(
                        Options.prefixedBy(targetCartridge), "services.tape.jo.datacopy.to.tape.incompleted",
                        reason, StringUtils.toString(targetCartridge)
                    );
                    // Updating free space and ejecting are best effort: a throwable is reported
                    // and the tape change goes on.
                    try {
                        updateTapeCartridgeFreeSpace(jobObjectRunContext);
                        integration.ejectCartridge(jobObjectRunContext.getJob(), targetCartridge);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }

                    // The next-savepoint flag is cleared, then prepared resources are reset and
                    // selected again for a new cartridge; a non-OK selection ends the run with
                    // that response.
                    jobRunContext.setNextSavepoint(false);
                    backupCopyRepositoryToTapeJobService.resetPreparedResourcesOnCartridgeFull(runJobObjectActionRequest);
                    response = this.backupCopyRepositoryToTapeJobService.doSelect(runJobObjectActionRequest);
                    if(!response.isOk()) {
                        return response;
                    }

                    // createSavepoint is called again with the new cartridge, so a series of full
                    // tapes repeats this path once per tape.
                    return createSavepoint(
                        savepoint, jobObjectRunContext, jobObjectRunListener,
                        fullBackup, fullBackupMode, runJobObjectActionRequest,
                        prevSpUuid, internalSpIdentifier, true, isIncrementalWithFullBackups
                    );
                }
                // On a failure without a tape change, the drive and cartridge may be blocked and
                // completion may be delayed until the drive is empty; each helper decides from the
                // plugin response.
                backupCopyRepositoryToTapeJobService.blockCurrentDriveAfterDriveEmptyIfNeeded(
                    runJobObjectActionRequest,
                    runDataCopyResponse,
                    targetCartridge
                );
                backupCopyRepositoryToTapeJobService.blockCurrentRunTargetCartridgeAfterDriveEmptyIfNeeded(
                    runJobObjectActionRequest,
                    runDataCopyResponse,
                    targetCartridge
                );
                backupCopyRepositoryToTapeJobService.markDelayCompletionAfterDriveEmptyIfNeeded(
                    runJobObjectActionRequest,
                    runDataCopyResponse,
                    targetCartridge
                );
            }
            else {
                // Other non-OK, non-stopped results close the activity with the event type mapped
                // from the response.
                String reason = backupCopyRepositoryToTapeJobService.convertToReasonText(runDataCopyResponse.getPluginReason());
                Event latestEvent = null;
                if(reason == null) {
                    latestEvent = backupCopyRepositoryToTapeJobService.getLatestAlarm(
                        jobObjectRunContext.getJob(),
                        jobObjectRunContext.getSourceObject(),
                        targetCartridge
                    );
                }
                integration.generateActivity(
                    targetCartridge,
                    tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.WRITE,
                    convertJobResponseToEventType(response),
                    reason, latestEvent, getCurrentInitiator(jobRunContext),
                    jobRunContext.getInitiatedByInfo()
                );
                tapeJobState.setTapeCartridgeOperationUuid(null);
            }
        }
        else {
            // A stopped run closes the open activity here; an OK run leaves it open for
            // doAfterCopySavepoints to finalize.
            if(response.isStopped()) {
                integration.generateActivity(
                    targetCartridge,
                    tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.WRITE,
                    convertJobResponseToEventType(response),
                    null, null, getCurrentInitiator(jobRunContext),
                    jobRunContext.getInitiatedByInfo()
                );
                tapeJobState.setTapeCartridgeOperationUuid(null);
            }

            // isLast stays null rather than false unless an earlier failure on a full tape
            // recorded a previous cartridge, and that marker is cleared so only the first response
            // after the split sees it.
            Boolean isLast = null;
            // set as isLast when current copy the source savepoints before tape cartridge is full.
            if(tapeJobState.getPreviousCartridgeUuid() != null) {
                isLast = true;
            }
            tapeJobState.setPreviousCartridgeUuid(null);
            // Unlike the failure path, the custom retention type and count are passed through to
            // the target analysis.
            dataCopyProcessingService.analyzeBackupObjectTarget(
                runDataCopyResponse, jobObjectRunContext.getSourceObject(),
                jobObjectRunContext.getSrcInfo(), response.isStopped(),
                targetCartridge, (BackupCopyJob) getLastPluginJob(),
                jobObjectRunContext.getJobExecutionStep(), isLast,
                jobRunContext.getCustomKeepSavepointType(),
                jobRunContext.getCustomKeepSavepointCount()
            );
            // when the job is stopped, keep the current cartridge state
            TapeCartridge.TAPE_CARTRIDGE_STATE backupState = targetCartridge.getState();
            // A stopped run keeps the cartridge's current state; any other result marks it BACKUP.
            if(!response.isStopped()) {
                backupState = TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP;
            }
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            BackupObject targetBo = InventoryUtils.get(gr, sourceObject.getTargetVid());
            // Flag 2L is cleared only after an OK full backup, so a failed or incremental run
            // keeps it for the next attempt.
            clearForceFullBackupFlagAfterSuccessfulFull(sourceObject, response, fullBackup);
            if (targetBo != null) {
                JobExecution lastJobExecution = gr.reattach(jobObjectRunContext.getJobExecutionStep().getJobExecution());
                tapeCartridgeService.updateLastInfo(
                    targetCartridge, lastJobExecution.getStarted(), backupState
                );
            }
            // Unscanned cartridges are checked on both the success path and the partial-copy
            // failure path.
            tapeCartridgeService.checkUnscannedCartridges();
        }
        // Every path that does not return earlier attaches the reason text for the plugin reason
        // to the response.
        return response.setReason(
            backupCopyRepositoryToTapeJobService.convertToReasonText(runDataCopyResponse.getPluginReason())
        );
    }

    @Override
    protected GetTargetInfoResponse getTargetInfo(
        JobObjectRunContext jobObjectRunContext, SourceObject sourceObject
    )
    {
        GetTargetInfoResponse response;
        // The base result is adjusted only for job objects with flag 2L, no custom state and an
        // existing target.
        response = super.getTargetInfo(jobObjectRunContext, sourceObject);

        BackupObject target = response.getTarget();
        if(sourceObject.hasFlag(2L)
            && sourceObject.getCustomState() == null
            && target != null
        )
        {
            // Such a target is not written to directly; its UUID is passed on as the custom target
            // backup UUID instead.
            response.setTarget(null).setCustomState(null).setCustomTargetBackupUuid(target.getUuid());
        }
        return response;
    }

    void clearForceFullBackupFlagAfterSuccessfulFull(SourceObject sourceObject, RunJobObjectActionResponse response, boolean fullBackup) {
        // Requires all three conditions: an OK response, a full backup and flag 2L set; the object
        // is saved only when the flag actually changes.
        if(response.isOk() && fullBackup && sourceObject.hasFlag(2L)) {
            sourceObject.setFlag(2L, false);
            gr.save(sourceObject);
        }
    }

    private boolean isForever(JobOptions.SAVEPOINT_RETENTION_MODE mode) {
        // The constant is the receiver, so a null mode yields false.
        return JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER.equals(mode);
    }

    @Override
    protected void doAfterCopySavepoints(
        RunJobObjectActionRequest request
    )
    {
        // Any throwable in the expiry update is reported, and the pending write activity is still
        // finalized afterwards.
        try {
            JobRunContext context = request.getContext().getParentContext();
            Job job = context.getJob();
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            BackupObject targetBo = InventoryUtils.get(gr, sourceObject.getTargetVid());
            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType =
                context.getCustomKeepSavepointType();
            Integer customKeepSavepointCount = context.getCustomKeepSavepointCount();
            // With a custom retention setting and a positive count, the rule-derived expiry data
            // is discarded, and every added savepoint gets the same date computed from the job
            // start.
            if (customKeepSavepointType != null &&
                customKeepSavepointCount != null &&
                customKeepSavepointCount > 0) {
                if (expiredMap != null) expiredMap.clear();
                if (neverExpiredList != null) neverExpiredList.clear();
                if (savepointsToRemove != null) savepointsToRemove.clear();
                DateTime expired =
                    jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(
                        context.getJobStarted(), customKeepSavepointType,
                        customKeepSavepointCount
                    );

                addedSavepoints.forEach(sp -> expiredMap.put(sp.getCreated(), expired));
            }
            // Expiry dates and previous UUIDs are updated only when a target exists and this run
            // added savepoints.
            if(targetBo != null && !addedSavepoints.isEmpty()) {
                JobExecution lastJobExecution = gr.reattach(
                    request.getContext().getJobExecutionStep().getJobExecution()
                );
                DateTime jobRunDateTime = lastJobExecution.getStarted();
                // for "FOREVER" type, never remove the savepoint.
                boolean isForever = this.isForever(job.getJobOptions().getSavepointRetentionMode())
                    && !jobRunContext.hasCustomRetentionSetting();
                tapeBackupService.updateExpiredDate(
                    targetBo, jobRunDateTime, savepointsToRemove, expiredMap,
                    neverExpiredList, isForever
                );
                // Previous UUIDs are linked after the expiry update, so the target's savepoints
                // form a chain ordered by creation time.
                updateTargetSavepointsPreviousUuid(request.getContext().getSourceObject());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        // Always runs, even if the steps above threw, and closes any activity still open as OK.
        finalizePendingWriteActivity(request.getContext(), AbstractTapeJobEvent.TYPE.OK);
    }

    private void finalizePendingWriteActivity(
        JobObjectRunContext jobObjectRunContext,
        AbstractTapeJobEvent.TYPE completionType
    ) {
        // Does nothing when no operation UUID is open. Otherwise it emits the completion event and
        // clears the UUID, even when no cartridge resolves; a throwable is only reported.
        try {
            TapeResourceState tapeJobState = getTapeJobState(jobObjectRunContext);
            if(tapeJobState.getTapeCartridgeOperationUuid() == null) {
                return;
            }

            TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
            if(targetCartridge != null) {
                TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(targetCartridge);
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                integration.generateActivity(
                    targetCartridge,
                    tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.WRITE,
                    completionType,
                    null,
                    null,
                    getCurrentInitiator(jobRunContext),
                    jobRunContext.getInitiatedByInfo()
                );
            }
            tapeJobState.setTapeCartridgeOperationUuid(null);
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Best effort: the cartridge's free space is refreshed before ejection, and a throwable is
     * reported without stopping the tape change.
     */
    private void updateTapeCartridgeFreeSpace(JobObjectRunContext jobObjectRunContext) {
        try {
            TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
            TapeDevice targetDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);
            TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(targetDevice);
            // In a library, the container is the library drive holding the cartridge; a standalone
            // device is itself the drive.
            TapeCartridgeContainer tapeCartridgeContainer = targetDevice instanceof TapeLibrary ?
                targetCartridge.getLibraryDrive() : (TapeDrive) targetDevice;
            integration.updateTapeFreeSpace(tapeCartridgeContainer, targetCartridge);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void updateTargetSavepointsPreviousUuid(final SourceObject jobObject) throws Exception {
        // Target savepoints are sorted oldest first, and each one without a previous UUID is
        // linked to its predecessor. For A, B, C where C already has a value, only B gets A's
        // UUID, and the first savepoint is never changed.
        gr.write(() -> {
            SourceObject localSourceObject = gr.reattach(jobObject);
            BackupObject targetItem = InventoryUtils.get(gr, localSourceObject.getTargetVid());
            List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.emptyList();
            if (targetSavepoints.isEmpty()) {
                return;
            }
            targetSavepoints.sort(Comparator.comparing(Savepoint::getCreated));

            for (int i = 1; i < targetSavepoints.size(); i++) {
                Savepoint currentSavepoint = targetSavepoints.get(i);
                Savepoint previousSavepoint = targetSavepoints.get(i - 1);

                if (currentSavepoint.getPreviousUuid() == null) {
                    currentSavepoint.setPreviousUuid(previousSavepoint.getUuid());
                }
            }
            gr.save(targetSavepoints);
        });
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request)
    {
        try 
        {
            // When completion must wait for the drive to empty, resources are released first, and
            // the job object is marked completed only after earlier active sources finish.
            if(backupCopyRepositoryToTapeJobService.shouldDelayCompletionAfterDriveEmpty(request)) {
                backupCopyRepositoryToTapeJobService.releasePreparedResourcesAfterJobObjectRun(request);
                backupCopyRepositoryToTapeJobService.awaitEarlierActiveSourcesThenMarkCompleted(request);
            }
            else {
                // Otherwise the job object is marked completed at once; a failed last run resets
                // the prepared resources, and any other outcome, including no run at all, releases
                // them.
                backupCopyRepositoryToTapeJobService.markJobObjectCompleted(request);

                // on failure reset the prepared resources, otherwise release them
                if(lastRunResponse != null && lastRunResponse.isFail()) {
                    backupCopyRepositoryToTapeJobService.resetPreparedResources(request);
                }
                else {
                    backupCopyRepositoryToTapeJobService.releasePreparedResourcesAfterJobObjectRun(request);
                }
            }
        }
        catch (Throwable t) 
        {
            // A throwable here is only reported, so super.postRun is always reached.
            alerter.error(t);
        }
        return super.postRun(request);
    }

    @Override
    public MODE getCleanupMode() {
        // Cleanup is requested after every main run, whatever its outcome.
        return MODE.ALWAYS;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request)
    {
        // The volatile field is read once into a local, so the null check and later use refer to
        // the same context.
        JobObjectRunContext currentJobObjectRunContext = this.currentJobObjectRunContext;
        if(jobRunContext != null) 
        {
            // Skipped when run never stored a job object context or when no tape state exists for
            // it.
            TapeResourceState state = currentJobObjectRunContext == null ? null : getTapeJobState(currentJobObjectRunContext);
            if(state == null) 
            {
                return RunJobObjectActionResponse.skipped();
            }

            // Any still-open write activity is closed as STOPPED when the run was stopped, and as
            // OK otherwise.
            finalizePendingWriteActivity(currentJobObjectRunContext,
                isStopped()? AbstractTapeJobEvent.TYPE.STOPPED : AbstractTapeJobEvent.TYPE.OK);
            // The bandwidth allocation is cleaned up under its request UUID, which is then cleared
            // so it is not used twice.
            RunJobObjectActionResponse response = jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, state.getBandwidthAllocationRequestUuid());
            state.setBandwidthAllocationRequestUuid(null);
            return response;
        }
        // Nothing is cleaned up when run never stored a parent context.
        return RunJobObjectActionResponse.skipped();
    }
    @Override
    public void stop() 
    {
        // The base stop runs first; the bandwidth request is then stopped by UUID without clearing
        // it, so a later cleanup still receives that UUID.
        super.stop();

        JobObjectRunContext currentJobObjectRunContext = this.currentJobObjectRunContext;
        if(jobRunContext != null) 
        {
            TapeResourceState state = currentJobObjectRunContext == null ? null : getTapeJobState(currentJobObjectRunContext);
            if(state != null) 
            {
                jobRunAllocateBandwidthService.stop(state.getBandwidthAllocationRequestUuid());
            }
        }
    }
}
