/*
 * Decides, for one job execution and one source, whether the run makes a full backup and, when
 * savepoints live in the backup repository, which full backup mode to use. The public entry asks
 * the integration registered for the job's HvType whether its savepoints are kept outside the
 * backup repository. If so, only a full-or-not flag is derived, from the integration's last full
 * backup date. Otherwise the repository path also weighs the state of the last savepoint,
 * differential tracking, a failed previous full and changes to encryption. Scheduled runs go
 * through a date-based check that validates or defaults the stored full backup settings, moves
 * dates into the job's timezone and finds the day a full is due.
 */
package com.company.product.services.job.run.processing.service.backupMode;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.FullBackupSettingsDefaults;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex147;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.services.job.summary.facade.util.EncryptionContext;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SelectBackupModeService {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * The integration path is taken only when an integration exists for the job's HvType and
     * reports that savepoints are not stored in the backup repository; every other job goes
     * through the repository path. beforeCreatedStep is used only on the repository path, where it
     * picks which recent execution step counts as the previous one. Any Throwable, including one
     * thrown inside an integration, is rethrown wrapped in SelectBackupModeServiceException.
     */
    public SelectBackupModeResponse doSelectFullBackupMode(Long jobExecutionId, Job job, SourceObject sourceObject,
                                                           DateTime jobExecutionAdded, boolean beforeCreatedStep) throws SelectBackupModeServiceException {
        try {
            //create backup mode
            SelectBackupModeResponse fullBackupResponse;

            //if the source relies on savepoints outside of the backup storages,
            // delegate the responsibility of determining the backup mode to the integration
            IntegrationHolder<JobObjectRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations(JobObjectRunStrategyIntegration.class);
            if (integrations.exists(job.getHvType()) && !integrations.get(job.getHvType()).areSavepointStoredInBackupRepository()) {
                fullBackupResponse = selectFullBackupModeForNonBackupRepositorySavepoints(integrations.get(job.getHvType()),
                        job, jobExecutionId, jobExecutionAdded, sourceObject.getSourceVid()
                );
            } else {
                fullBackupResponse = selectFullBackupModeForBackupRepositorySavepoints(
                        job, jobExecutionId, jobExecutionAdded, sourceObject, beforeCreatedStep);
            }
            return fullBackupResponse;
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Forces an ACTIVE full when there is no target yet, when the last savepoint is corrupted or
     * missing, or when the job type supports differential tracking but it is set to NONE.
     * Otherwise the manual or scheduled rules decide first, and encryption checks may then raise
     * the result to an ACTIVE full.
     */
    private SelectBackupModeResponse selectFullBackupModeForBackupRepositorySavepoints(Job job, Long jobExecutionId,
                                                                                       DateTime jobExecutionAdded, SourceObject sourceObject,
                                                                                       boolean beforeCreatedStep) throws Exception {
        boolean forcedByEncryptionChange = false;
        JobConstants.FULL_BACKUP_MODE fullBackupMode = null;
        JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
        // A null target VID means nothing has been backed up to a target for this source yet.
        boolean firstRun = sourceObject.getTargetVid() == null;
        // Only BACKUP and FILE_LEVEL jobs count as having differential tracking; for other types
        // the NONE setting is ignored here.
        boolean hasDifferentialTrackingMode = Job.TYPE.BACKUP.equals(job.getType()) || Job.TYPE.FILE_LEVEL.equals(job.getType());
        boolean isDifferentialTrackingDisabled = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE.equals(job.getJobOptions().getDifferentialTrackingMode());
        // Evaluated only when a target exists, so the savepoint lookup never runs on a first run.
        boolean isLastSavepointCorruptedOrNotFound = !firstRun && isLastSavepointCorruptedOrNotFound(sourceObject);
        boolean isFullBackup;

        // Any of the three conditions failing sends control to the else branch, which ignores the
        // run type and the schedule entirely.
        if (!firstRun && !isLastSavepointCorruptedOrNotFound && !(hasDifferentialTrackingMode && isDifferentialTrackingDisabled)) {

            boolean previousFullFailed = isPreviousFullFailed(job, sourceObject, beforeCreatedStep);

            // Manual runs follow the backup type and mode chosen on the execution itself;
            // scheduled runs follow the job schedule and the job-level mode. In both cases a
            // failed previous full forces a full regardless of the rest.
            if (!jobExecution.getSummary().getScheduledRun()) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.manual");
                if (previousFullFailed) {
                    isFullBackup = true;
                } else {
                    isFullBackup = jobExecution.getBackupType() == JobExecution.BACKUP_TYPE.FULL;
                }
                // The execution's own mode can be null, which the fallback below handles.
                fullBackupMode = DtoHelperService.convertTo(JobConstants.FULL_BACKUP_MODE.class, jobExecution.getFullBackupMode());
            } else {
                if (previousFullFailed) {
                    isFullBackup = true;
                } else {
                    isFullBackup = shouldCreateFullBackup(job, sourceObject, jobExecutionAdded);
                }
                fullBackupMode = DtoHelperService.convertTo(JobConstants.FULL_BACKUP_MODE.class, job.getJobOptions().getFullBackupMode());
            }

            // When the chosen source has no mode, the mode is read again from the job returned by
            // gr.reattach, with SYNTHETIC as the last fallback, so from here on the mode is never
            // null.
            if (fullBackupMode == null) {
                job = gr.reattach(job);
                fullBackupMode = DtoHelperService.convertTo(JobConstants.FULL_BACKUP_MODE.class, job.getJobOptions().getFullBackupMode());
                if (fullBackupMode == null) {
                    fullBackupMode = JobConstants.FULL_BACKUP_MODE.SYNTHETIC;
                }
            }

            JobOptions jobOptions = job.getJobOptions();
            EncryptionContext encryptionContext = new EncryptionContext(
                DtoHelperService.convertTo(ApiConstants.BACKUP_ENCRYPTION.class, jobOptions.getBackupEncryptionMode()),
                DtoHelperService.convertTo(ApiConstants.BACKUP_ENCRYPTION.class, jobOptions.getPreviousBackupEncryptionMode()),
                jobOptions.getEncryptionPasswordId(), jobOptions.getPreviousEncryptionPasswordId()
            );
            // Compares the current and previous encryption mode and password id held in the job
            // options.
            boolean isChangedEncryption = savepointEncryptionOptionsService.isChangedEncryptionInfo(encryptionContext);

            // For an ACTIVE full the decision is kept as it is, and the encryption checks only set
            // forcedByEncryptionChange, also comparing the latest savepoint of the target against
            // the options.
            if (isFullBackup && fullBackupMode == JobConstants.FULL_BACKUP_MODE.ACTIVE) {
                forcedByEncryptionChange = isChangedEncryption || savepointEncryptionOptionsService.isChangedEncryptionFromSavepoint(
                    savepointService.getLatestSavepointId(sourceObject.getTargetVid()), jobOptions);
            } else {
                // For an incremental run or a non-ACTIVE full, a changed encryption turns the run
                // into an ACTIVE full. For job types with differential tracking, encryption
                // toggled between the latest savepoint and the options also counts as a change,
                // even when the options alone report none.
                if (!isChangedEncryption && hasDifferentialTrackingMode && savepointEncryptionOptionsService.isEncryptionToggledFromSavepoint(
                    savepointService.getLatestSavepointId(sourceObject.getTargetVid()), jobOptions)) {
                    alerter.l7info("services.jobrunner.jo.action.backup.mode.encryption.chain.differs");
                    isChangedEncryption = true;
                }

                if (isChangedEncryption) {
                    isFullBackup = true;
                    fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;
                    forcedByEncryptionChange = true;
                }
            }

        } else {
            // The log names the first matching reason, checked in this order: no target, invalid
            // last savepoint, differential tracking disabled. forcedByEncryptionChange stays false
            // on this branch.
            if (firstRun) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.no.target");
            } else if (isLastSavepointCorruptedOrNotFound) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.last.savepoint.invalid");
            } else {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.diff.tracking.disabled");
            }
            isFullBackup = true;
            fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;
        }

        return new SelectBackupModeResponse(isFullBackup, fullBackupMode).setForcedByEncryptionChange(forcedByEncryptionChange);
    }

    /**
     * The integration supplies the last full backup date for the inventory item of the source, and
     * the decision then follows the rules of the four-argument doSelectFullBackupMode. The
     * failed-previous-full and encryption checks of the repository path are not applied here.
     */
    private SelectBackupModeResponse selectFullBackupModeForNonBackupRepositorySavepoints(JobObjectRunStrategyIntegration integration,
                                                                                         Job job, Long jobExecutionId, DateTime jobExecutionAdded,
                                                                                         String sourceVid) throws SelectBackupModeServiceException {
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
        DateTime lastFullBackupCreated = integration.getLastFullBackupDate(sourceItem);
        // Exceptions from this call arrive already wrapped and are wrapped once more by the public
        // entry.
        SelectBackupModeResponse fullBackupResponse = doSelectFullBackupMode(jobExecutionId, job, jobExecutionAdded, lastFullBackupCreated);

        //the backup mode does not apply to savepoints kept outside the backup repository, so it is left null
        return new SelectBackupModeResponse(fullBackupResponse.isFullBackup(), null);
    }

    /**
     * Only the boolean half of the pair returned by SavepointService is used; the check state is
     * dropped.
     */
    public boolean isLastSavepointCorruptedOrNotFound(SourceObject sourceObject) throws SelectBackupModeServiceException {
        try {
            BackupObject targetBackupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            Pair<Boolean, Savepoint.CHECK_STATE> corruptedInfo
                    = savepointService.getLastSavepointCorruptedOrNotFound(targetBackupObject);

            return corruptedInfo.getOne();
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Decides the flag alone from a last full date supplied by the caller; the response mode is
     * always null. Manual runs use the backup type stored on the execution, and scheduled runs use
     * the date-based schedule check.
     */
    public SelectBackupModeResponse doSelectFullBackupMode(Long jobExecutionId, Job job, DateTime jobExecutionAdded, DateTime lastFullBackupCreated) throws SelectBackupModeServiceException {
        try {
            boolean isFullBackup;
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);

            if (!jobExecution.getSummary().getScheduledRun()) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.manual");
                isFullBackup = jobExecution.getBackupType() == JobExecution.BACKUP_TYPE.FULL;
            } else {
                //if the savepoint has never been created, then it means that the backup mode should be set to FULL
                isFullBackup = lastFullBackupCreated == null || shouldCreateFullBackup(job, jobExecutionAdded, lastFullBackupCreated);
            }

            return new SelectBackupModeResponse(isFullBackup, null);
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Repository variant of the schedule check. It takes the newest FULL savepoint date of the
     * target backup object and hands it to the date-based check, which converts it into the job's
     * timezone once more.
     */
    private boolean shouldCreateFullBackup(Job job, SourceObject sourceObject, DateTime jobExecutionAdded) throws Exception {
        // if no targetVid is specified then it is empty repo and needs a FULL backup
        if (sourceObject.getTargetVid() == null) return true;

        String jobTimezone = resolveJobTimezone(job);

        DateTime lastFullBackupCreated = getLastFullBackupCreated(sourceObject.getTargetVid());
        // if lastFullBackupCreated is null then it's either a first run or the savepoint has been lost.
        // in the first case this is covered with the previous check. However if we have lost the savepoint for some reason,
        // we should run a FULL again.
        if (lastFullBackupCreated == null) return true;
        lastFullBackupCreated = DatetimeUtils.toTimezone(lastFullBackupCreated, jobTimezone);

        return shouldCreateFullBackup(job, jobExecutionAdded, lastFullBackupCreated);
    }

    /**
     * Both dates are moved into the job's timezone, so isSameDay compares calendar days as seen in
     * that zone. Invalid stored settings throw InvalidFullBackupRunSettingsException from here,
     * and the public entry wraps it.
     */
    private boolean shouldCreateFullBackup(Job job, DateTime jobExecutionAdded, DateTime lastFullBackupCreated) throws Exception {
        boolean result = false;
        String jobTimezone = resolveJobTimezone(job);
        lastFullBackupCreated = DatetimeUtils.toTimezone(lastFullBackupCreated, jobTimezone);
        DateTime currentDate = DatetimeUtils.toTimezone(jobExecutionAdded, jobTimezone);

        JobOptions jobOptions = job.getJobOptions();
        alerter.l7info("services.jobrunner.jo.action.backup.mode.requested",
                jobOptions.getFullBackupRunSettingsType(), jobOptions.getFullBackupDayOfWeek(),
                jobOptions.getFullBackupDayOfMonth(true),
                lastFullBackupCreated, currentDate);

        // The job schedules are read only when a day of week has to be defaulted, because the mask
        // is used for nothing else.
        Integer enabledDaysMask = needsDayOfWeekDefault(jobOptions) ? resolveEnabledDaysMask(job) : null;
        FullBackupRunSettings settings = resolveRunSettings(job,
                jobOptions.getFullBackupRunSettingsType(),
                jobOptions.getFullBackupDayOfWeek(),
                jobOptions.getFullBackupDayOfMonth(true),
                jobOptions.getFullBackupEveryJobRuns(),
                enabledDaysMask);
        // Each evaluation that falls back to a default raises the warning and the alarm again.
        notifyDefaultApplied(job, settings);

        JobOptions.RUN_SETTINGS_TYPE runSettingsType = settings.getType();
        Integer dayOfWeek = settings.getDayOfWeek();
        Integer dayOfMonth = settings.getDayOfMonth();
        DateTime nearestRunDate;
        switch (runSettingsType) {
            case ALWAYS:
                return true;

            case EVERY_JOB_RUNS:
                // With the default of 5 and a stored run count of 4, (4 + 1) % 5 == 0 gives a
                // full; a count of 5 gives 6 % 5 == 1, so no full. resolveRunSettings keeps the
                // divisor within 1..100, and a divisor of 1 makes every run a full.
                int fullBackupEveryJobRuns = settings.getEveryJobRuns();
                int currentRunCount = resolveJobRunCount(job);
                return (currentRunCount + 1) % fullBackupEveryJobRuns == 0;

            case EVERY:
                // Joda's withDayOfWeek stays inside the same Monday-to-Sunday week, so this is the
                // chosen weekday of the current week, and a full is due only on that day. Example:
                // dayOfWeek 5 on a Wednesday gives the Friday of that week, which is not the
                // current day, so no full.
                nearestRunDate = currentDate.withDayOfWeek(dayOfWeek);
                break;

            case EVERY2ND:
                // Starts from the chosen weekday in the week of the last full. If that day lies
                // before the last full, one week is added, otherwise two. Example: last full on a
                // Monday with dayOfWeek 1 gives that same instant, which is not before it, so the
                // Monday two weeks later. The loop then steps in two-week jumps until the date is
                // on or after the current day.
                nearestRunDate = lastFullBackupCreated.withDayOfWeek(dayOfWeek);
                if (nearestRunDate.isBefore(lastFullBackupCreated)) {
                    nearestRunDate = nearestRunDate.plusWeeks(1);
                } else {
                    nearestRunDate = nearestRunDate.plusWeeks(2);
                }
                while (nearestRunDate.isBefore(currentDate) && !isSameDay(nearestRunDate, currentDate)) {
                    nearestRunDate = nearestRunDate.plusWeeks(2);
                }

                break;

            case FIRST:
            case SECOND:
            case THIRD:
            case FOURTH:
                int weekCount;
                // Number of weeks to add after the first occurrence of the weekday in the month: 0
                // for FIRST up to 3 for FOURTH.
                if (runSettingsType == JobOptions.RUN_SETTINGS_TYPE.FIRST) {
                    weekCount = 0;
                } else if (runSettingsType == JobOptions.RUN_SETTINGS_TYPE.SECOND) {
                    weekCount = 1;
                } else if (runSettingsType == JobOptions.RUN_SETTINGS_TYPE.THIRD) {
                    weekCount = 2;
                } else {
                    weekCount = 3;
                }

                // The chosen weekday in the week of the first of the month can fall in the
                // previous month, and one extra week then gives the first occurrence in this
                // month. Example: a month starting on a Wednesday with dayOfWeek 1 lands on the
                // Monday before it; SECOND adds 1 + 1 weeks and reaches the 13th, the second
                // Monday.
                nearestRunDate = currentDate.dayOfMonth().withMinimumValue().withDayOfWeek(dayOfWeek);
                if (nearestRunDate.getMonthOfYear() == currentDate.getMonthOfYear()) {
                    nearestRunDate = nearestRunDate.plusWeeks(weekCount);
                } else {
                    nearestRunDate = nearestRunDate.plusWeeks(1 + weekCount);
                }
                break;

            case LAST:
                // The weekday in the week of the month's last day can fall in the next month, and
                // one week back then gives the last occurrence. Example: a 30-day month ending on
                // a Tuesday with dayOfWeek 5 gives Friday the 3rd of the next month, moved back to
                // the 26th.
                nearestRunDate = currentDate.dayOfMonth().withMaximumValue().withDayOfWeek(dayOfWeek);
                if (nearestRunDate.getMonthOfYear() != currentDate.getMonthOfYear()) {
                    nearestRunDate = nearestRunDate.minusWeeks(1);
                }
                break;

            case DAY:
                // dayOfMonth is 1..31 after validation. A day the current month does not have is
                // moved to the last day of that month.
                nearestRunDate = currentDate.withDayOfMonth(Math.min(dayOfMonth, currentDate.dayOfMonth().getMaximumValue()));
                break;

            default:
                throw new FeatureNotSupportedException("Unsupported run settings type: " + runSettingsType);
        }
        alerter.l7info("services.jobrunner.jo.action.backup.mode.nearest.run.date", nearestRunDate);
        // The last-full test comes first, so once a full was taken on the due day, a later run
        // that day is not full. Any day other than the due day also yields false.
        if (isSameDay(nearestRunDate, lastFullBackupCreated)) {
            result = false;
        } else if (isSameDay(nearestRunDate, currentDate)) {
            result = true;
        }

        return result;
    }

    /**
     * True only when no day of week is stored while the run type is set and requires one.
     */
    private static boolean needsDayOfWeekDefault(JobOptions jobOptions) {
        return jobOptions.getFullBackupDayOfWeek() == null
                && jobOptions.getFullBackupRunSettingsType() != null
                && jobOptions.getFullBackupRunSettingsType().requiresDayOfWeek();
    }

    /**
     * Reads the job schedules inside a gr.readAndReturn closure, on the job returned by
     * gr.reattach, and turns them into the mask used to pick a default weekday.
     */
    private Integer resolveEnabledDaysMask(Job job) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                return (T) FullBackupSettingsDefaults.resolveEnabledDaysMask(localJob.getJobSchedules());
            }
        });
    }

    /**
     * A missing run type throws with a localized message. A missing value is defaulted and
     * returned at once, with the setting and value recorded for the warning: the weekday comes
     * from the enabled-days mask for types that require a day of week, the day of month becomes 1
     * for DAY, and the run count becomes 5 for EVERY_JOB_RUNS. Present values must lie within
     * 1..7, 1..31 and 1..100 respectively. Other types pass to asStored unchecked.
     */
    static FullBackupRunSettings resolveRunSettings(Job job, JobOptions.RUN_SETTINGS_TYPE runSettingsType,
                                                     Integer dayOfWeek, Integer dayOfMonth,
                                                     Integer everyJobRuns, Integer enabledDaysMask)
            throws InvalidFullBackupRunSettingsException {
        if (runSettingsType == null) {
            throw new InvalidFullBackupRunSettingsException(Lang.get("services.jobrunner.jo.action.backup.mode.type.not.set",
                    job.getName(), job.getId(), FullBackupRunSettings.SETTING.RUN_SETTINGS_TYPE.getFieldName()));
        }

        if (runSettingsType.requiresDayOfWeek()) {
            if (dayOfWeek == null) {
                int applied = FullBackupSettingsDefaults.resolveDefaultDayOfWeek(enabledDaysMask);
                return new FullBackupRunSettings(runSettingsType, applied, dayOfMonth, everyJobRuns,
                        FullBackupRunSettings.SETTING.DAY_OF_WEEK, applied);
            }
            assertInRange(job, runSettingsType, FullBackupRunSettings.SETTING.DAY_OF_WEEK, dayOfWeek, 1, 7);
        } else if (JobOptions.RUN_SETTINGS_TYPE.DAY == runSettingsType) {
            if (dayOfMonth == null) {
                return new FullBackupRunSettings(runSettingsType, dayOfWeek, 1, everyJobRuns,
                        FullBackupRunSettings.SETTING.DAY_OF_MONTH, 1);
            }
            assertInRange(job, runSettingsType, FullBackupRunSettings.SETTING.DAY_OF_MONTH, dayOfMonth, 1, 31);
        } else if (JobOptions.RUN_SETTINGS_TYPE.EVERY_JOB_RUNS == runSettingsType) {
            if (everyJobRuns == null) {
                return new FullBackupRunSettings(runSettingsType, dayOfWeek, dayOfMonth,
                        5,
                        FullBackupRunSettings.SETTING.JOB_RUN_NUMBER, 5);
            }
            assertInRange(job, runSettingsType, FullBackupRunSettings.SETTING.JOB_RUN_NUMBER, everyJobRuns, 1, 100);
        }

        return FullBackupRunSettings.asStored(runSettingsType, dayOfWeek, dayOfMonth, everyJobRuns);
    }

    /**
     * Both bounds are inclusive. The message carries the job name and id, the run type, the field
     * name, the value and both bounds.
     */
    private static void assertInRange(Job job, JobOptions.RUN_SETTINGS_TYPE runSettingsType,
                                      FullBackupRunSettings.SETTING setting, int value, int min, int max)
            throws InvalidFullBackupRunSettingsException {
        if (value < min || value > max) {
            throw new InvalidFullBackupRunSettingsException(Lang.get("services.jobrunner.jo.action.backup.mode.invalid.settings",
                    job.getName(), job.getId(), runSettingsType, setting.getFieldName(), value, min, max));
        }
    }

    /**
     * Does nothing unless resolveRunSettings applied a default. Otherwise it logs a warning naming
     * the field and value, and raises a JOB_EXECUTION alarm carrying the job and the settings.
     */
    private void notifyDefaultApplied(Job job, FullBackupRunSettings settings) {
        if (!settings.hasAppliedDefault()) {
            return;
        }
        alerter.l7warn("services.jobrunner.jo.action.backup.mode.default.applied",
                settings.getAppliedDefaultSetting().getFieldName(), settings.getAppliedDefaultValue());
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex147(job, settings));
    }

    /**
     * Compares only the year, month and day fields, each taken in its value's own zone, and
     * ignores the time. Callers must first move both values into one zone, as the date-based check
     * does.
     */
    public static boolean isSameDay(DateTime dateTime1, DateTime dateTime2) {
        return dateTime1.getYear() == dateTime2.getYear()
                && dateTime1.getMonthOfYear() == dateTime2.getMonthOfYear()
                && dateTime1.getDayOfMonth() == dateTime2.getDayOfMonth();
    }

    public DateTime getLastFullBackupCreated(String backupObjectVid) throws SelectBackupModeServiceException {
        try {
            // A single-element array lets the lambda set the result. It stays null when the backup
            // object has no FULL savepoint.
            final DateTime[] lastFullBackupCreated = {null};
            gr.read(() -> {
                BackupObject backupObject = InventoryUtils.getExisting(gr, backupObjectVid);
                List<Savepoint> savepoints = backupObject.getSavepoints();
                // Keeps the latest creation time among FULL savepoints; when two times are equal,
                // the one found first stays.
                for (Savepoint savepoint: savepoints) {
                    if (savepoint.getType().equals(Savepoint.TYPE.FULL)) {
                        if (lastFullBackupCreated[0] == null) {
                            lastFullBackupCreated[0] = savepoint.getCreated();
                        } else {
                            if (lastFullBackupCreated[0].isBefore(savepoint.getCreated())) {
                                lastFullBackupCreated[0] = savepoint.getCreated();
                            }
                        }
                    }
                }
            });
            return lastFullBackupCreated[0];
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Loads the timezone inside a gr.readAndReturn closure from the job returned by gr.reattach.
     * The cast to T is unchecked, so the assignment at the call site fixes the type.
     */
    private String resolveJobTimezone(Job job) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                return (T) localJob.resolveTimezone();
            }
        });
    }

    /**
     * Same pattern as the timezone lookup; the run count it returns feeds the every-N-runs test.
     */
    private Integer resolveJobRunCount(Job job) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                return (T) localJob.resolveRunCount();
            }
        });
    }

    /**
     * The lookup runs only when the job option runFullOnPreFullFailed is true; a null option
     * counts as false and skips the query.
     */
    private boolean isPreviousFullFailed(Job job, SourceObject sourceObject, boolean beforeCreatedStep) throws Exception {
        Boolean isPreFullFailed = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                boolean runFullOnPreFullFailed = localJob.getJobOptions().getRunFullOnPreFullFailed() != null ? localJob.getJobOptions().getRunFullOnPreFullFailed() : false;
                if (!runFullOnPreFullFailed) {
                    return (T) Boolean.FALSE;
                }
                // Fetches at most the two most recently started steps of this job for this source.
                // If only one exists or beforeCreatedStep is true, the newest step is used;
                // otherwise the second newest is used. An empty result gives false.
                List<JobExecutionStep> jesList = gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("started").max(2), "job", localJob, "sourceVid", sourceObject.getSourceVid());
                if (CollectionUtils.isNotNullAndNotEmpty(jesList)) {
                    JobExecutionStep preJes = (jesList.size() == 1 || beforeCreatedStep) ? jesList.get(0) : jesList.get(1);
                    boolean preFullFailed = preJes.isFailedWithFullBackup();
                    alerter.l7info("services.jobrunner.jo.action.backup.mode.pre.full.failed", preJes.getFullBackup(), preJes.getState());
                    return (T) Boolean.valueOf(preFullFailed);
                }
                return (T) Boolean.FALSE;
            }
        });
        // Null-safe unboxing of the closure result.
        return isPreFullFailed != null && isPreFullFailed;
    }

}
