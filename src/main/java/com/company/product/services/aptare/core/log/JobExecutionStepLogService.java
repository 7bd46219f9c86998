/*
 * Builds and refreshes one JobExecutionStepLog record per job execution step for backup and VM
 * recovery jobs. It flattens job, inventory, repository, schedule, retention and savepoint data
 * into display fields. createOrUpdate assembles the full record for a step. updateRunningState
 * revisits steps still RUNNING or WAITING to refresh their current state and start date, and
 * removeOlderThan hands purging to the DAO. Records are looked up by step id, so repeat calls
 * overwrite the same record. Each public method rethrows any Throwable wrapped in
 * JobExecutionStepLogServiceException.
 */
package com.company.product.services.aptare.core.log;

import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobExecutionStepLogService {

    /**
     * Only these job types get past the early return in createOrUpdate, which means the switch's
     * default branch is never taken from there.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_VMS);
    /**
     * The job's hypervisor type must be in this set for a log to be written, and the same value is
     * the key used to pick the HypervisorCollectorServiceIntegration.
     */
    private static final Set<CommonConstants.HvType> SUPPORTED_HV_TYPE = CollectionUtils.set(CommonConstants.HvType.VMWARE, CommonConstants.HvType.AWS, CommonConstants.HvType.HYPERV, CommonConstants.HvType.PHYSICAL, CommonConstants.HvType.NUTANIX, CommonConstants.HvType.PROXMOX, CommonConstants.HvType.VME);

    @Autowired
    private GenericResolver             gr;
    @Autowired
    private JobExecutionStepLogDao      jobExecutionStepLogDao;
    @Autowired
    IntegrationLocatorService integrationLocatorService;
    @Autowired
    private JobService                  jobService;
    @Autowired
    private JobSummaryService           jobSummaryService;
    @Autowired
    private JobExecutionStepService     jobExecutionStepService;
    @Autowired
    private JobExecutionService         jobExecutionService;

    /**
     * A null id is a silent no-op, and steps whose job type or hypervisor type is unsupported are
     * skipped without error. Any Throwable raised while loading entities, rendering or saving is
     * rethrown wrapped, so callers see a single checked exception type.
     */
    public void createOrUpdate(final Long jobExecutionStepId) throws JobExecutionStepLogServiceException {
        try {
            if (jobExecutionStepId == null) return;
            final JobExecutionStep jobExecutionStep     = gr.get(JobExecutionStep.class, jobExecutionStepId);
            final JobExecution     jobExecution         = jobExecutionStep.getJobExecution();
            final Job              job                  = jobExecution.getJob();
            if (!SUPPORTED_JOB_TYPE.contains(job.getType()) || !SUPPORTED_HV_TYPE.contains(job.getHvType())) return;
            // The JobObject for this step's source vid within the job supplies the source, target,
            // storage, LU and savepoint vids used below.
            final JobObject        jobObject            = jobService.collectJobObjectBySourceVidAndJob(jobExecutionStep.getSourceVid(), job);
            // Reusing the record found by step id makes the method repeatable: a later call for
            // the same step updates fields rather than adding a second log.
            JobExecutionStepLog    jesl                 = gr.getSingleByAttribute(JobExecutionStepLog.class, null, "jobExecutionStepId", jobExecutionStep.getId());
            if (jesl == null) {
                jesl = new JobExecutionStepLog();
            }
            final Identifiable     sourceItem           = InventoryUtils.get (gr, jobObject.getSourceVid());
            final Identifiable     targetItem           = InventoryUtils.get (gr, jobObject.getTargetVid());
            // The integrations map is keyed by hypervisor type, and the chosen integration
            // supplies the container name and the job options summary text.
            final HypervisorCollectorServiceIntegration integration = 
                    integrationLocatorService.getIntegrations(HypervisorCollectorServiceIntegration.class).get(job.getHvType());
            final String containerName;
            final BackupObject     bo;
            final BackupRepository br;
            final String           vmName;
            final String jobOptionsSummary;
            // Source and target swap roles by job type. For BACKUP the source is the VM, the
            // target is the backup object, and the repository comes from the target storage vid.
            // For RECOVERY_VMS the source is the backup object, the repository is its own, and the
            // container is resolved from the target LU vid.
            switch (job.getType()) {
                case BACKUP:
                    vmName = sourceItem.getName();
                    bo = (BackupObject) targetItem;
                    br = InventoryUtils.get (gr, jobObject.getTargetStorageVid());
                    containerName = integration.getContainerName(sourceItem);
                    jobOptionsSummary = integration.getBackupJobOptionsSummary(job);
                    break;
                case RECOVERY_VMS:
                    bo = (BackupObject) sourceItem;
                    br = gr.reattach(bo.getRepository());
                    vmName = bo.getName();
                    containerName = integration.getContainerName(InventoryUtils.get (gr, jobObject.getTargetLuVid()));
                    jobOptionsSummary = integration.getRecoveryJobOptionsSummary(job);
                    break;
                // Besides rejecting unknown types, this throw lets every final local above count
                // as definitely assigned on all paths that reach the code below.
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }
            // A value of -1 means no savepoint size could be determined; see getSavepointSize for
            // the cases.
            final Long                     savepointSize           = getSavepointSize(job, jobObject, bo, br, jobExecutionStep.getState());
            // Every schedule row of the job is loaded, and getDisplaySchedule renders them into
            // one string.
            final List<JobScheduleProperties> jobScheduleProperties   = gr.getMultipleByAttribute(JobScheduleProperties.class, null, "job", job);

            // set common details
            jesl.setCreated          (DatetimeUtils.getCurrentDatetime()).
                    setServerHost        (containerName).
                    setName              (vmName).
                    setJobName           (job.getName()).
                    setRepository        (br != null ? br.getName() : null).
                    setRetention         (jobSummaryService.renderRetentionPolicy(jobExecution, job.getJobOptions())).
                    setSchedule          (getDisplaySchedule(jobScheduleProperties)).
                    setType(job.getType()).
                    setSavepointSize     (savepointSize).
                    setDataTransferred     (jobExecutionStep.getDataTransferred()).
                    setJobExecutionStepId(jobExecutionStep.getId()).
                    setJobOptionsSummary (jobOptionsSummary);
            
            // scheduleRetention is true only when the job has at least one schedule row and its
            // scheduleRetention flag is set. When it is false, the retention text is set again
            // from the job options.
            final boolean scheduleRetention = gr.exists(JobScheduleProperties.class, "job", job) && job.getScheduleRetention();
            
            // set start/end dates
            if (!scheduleRetention) {jesl.setRetention(jobSummaryService.renderRetentionPolicy(jobExecution, job.getJobOptions()));}
            // When the step has no start time, the execution's start time serves as both start and
            // end. The state branch below then sets the end date in every case.
            if (jobExecutionStep.getStarted() != null) {
                jesl.setStartDate    (jobExecutionStep.getStarted());
            } else {
                final JobExecution je = jobExecutionStep.getJobExecution();
                jesl.setStartDate(je.getStarted());
                jesl.setEndDate(je.getStarted());
            }
            // For an active step, the last state is taken from index 1 of the two steps returned
            // for this job and source vid, or NONE when fewer than two exist. The end date is
            // cleared, so the duration stays 0 while running. For any other state, the step's own
            // state becomes the last state and the current state is NONE.
            if (JobExecutionStep.STATE.RUNNING.equals(jobExecutionStep.getState()) || JobExecutionStep.STATE.WAITING.equals(jobExecutionStep.getState()) ) {
                final List<JobExecutionStep> jess = jobExecutionStepService.getTwoLastExecutionSteps(job, jobExecutionStep.getSourceVid());
                if(jess.size() == 2){
                    jesl.setLastState(DtoHelperService.convertTo(JobExecutionStepLog.LAST_STATE.class, jess.get(1).getState()));
                } else {
                    jesl.setLastState(JobExecutionStepLog.LAST_STATE.NONE);
                }
                jesl.setCurrentState(getCurrentState(jobExecutionStep));
                jesl.setEndDate(null);
            }else{
                jesl.setLastState    (DtoHelperService.convertTo(JobExecutionStepLog.LAST_STATE.class,    jobExecutionStep.getState())).
                        setCurrentState(JobExecutionStepLog.CURRENT_STATE.NONE);
                jesl.setEndDate      (jobExecutionStep.getFinished());
            }
            // Duration is end minus start in milliseconds. For example, 10:00:00 to 10:05:30 gives
            // 330000. Joda's Interval throws if the end precedes the start, and that exception is
            // wrapped by the catch below.
            if (jesl.getEndDate() != null) {
                final Interval runDuration = new Interval (jesl.getStartDate(), jesl.getEndDate());
                jesl.setDuration     (runDuration.toDurationMillis());
            } else {
                jesl.setDuration     (0L);
            }
            
            gr.save(jesl);
        } catch (Throwable t) {
            throw new JobExecutionStepLogServiceException(t);
        }
    }

    /**
     * This only refreshes logs that already exist: active steps with no log are passed over and
     * are not created here. The query already filters on RUNNING and WAITING, so the else branch
     * is reached only if a loaded step reports another state.
     */
    public void updateRunningState() throws JobExecutionStepLogServiceException {
        try {
            final List<JobExecutionStep> jobExecutionSteps = gr.getMultipleByAttribute(JobExecutionStep.class, null, "state", CollectionUtils.arl(JobExecutionStep.STATE.RUNNING, JobExecutionStep.STATE.WAITING));
            for (final JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                final JobExecutionStepLog jesl = gr.getSingleByAttribute(JobExecutionStepLog.class, null, "jobExecutionStepId", jobExecutionStep.getId());
                if (jesl != null) {
                    if (JobExecutionStep.STATE.RUNNING.equals(jobExecutionStep.getState()) || JobExecutionStep.STATE.WAITING.equals(jobExecutionStep.getState())) {
                        jesl.setCurrentState(getCurrentState(jobExecutionStep));
                    } else{
                        final JobExecutionStepLog.LAST_STATE lastState = DtoHelperService.convertTo(JobExecutionStepLog.LAST_STATE.class, jobExecutionStep.getState());
                        jesl.setLastState    (lastState).
                                setCurrentState(JobExecutionStepLog.CURRENT_STATE.NONE);
                    }
                    // The start date is overwritten only when the step has one, so a fallback
                    // start set by createOrUpdate is kept until the step records its own.
                    if (jobExecutionStep.getStarted() != null) {
                        jesl.setStartDate(jobExecutionStep.getStarted());
                    }
                    gr.save(jesl);
                }
            }
        } catch (Throwable t) {
            throw new JobExecutionStepLogServiceException(t);
        }
    }

    /**
     * Because noRollbackFor covers every Throwable, the transaction is committed even when the
     * wrapped exception propagates, so any deletions the DAO completed remain in place.
     */
    @Transactional(readOnly = false, noRollbackFor = Throwable.class)
    public void removeOlderThan(final DateTime killAllBefore) throws JobExecutionStepLogServiceException {
        try {
            jobExecutionStepLogDao.removeOlderThan(killAllBefore);
        } catch (Throwable t) {
            throw new JobExecutionStepLogServiceException(t);
        }
    }

    /**
     * Each schedule is turned into a DTO, and the trigger item's name and human type name are
     * filled in when the item resolves. Each DTO is then rendered with its own timezone offset.
     * Null or empty renderings are dropped and the rest are joined with "; ". For example,
     * renderings "A" and "B" give "A; B", and an empty list gives "".
     */
    private String getDisplaySchedule(final List<JobScheduleProperties> jobSchedules){
        final List<ScheduleDto> dtoList = new ArrayList<ScheduleDto>(jobSchedules.size());
        for(final JobScheduleProperties jobSchedule : jobSchedules){
            final ScheduleDto scheduleDto = DtoHelperService.createFromJobSchedule(jobSchedule, true);
            if(jobSchedule.getTriggerItem() != null){
                final Identifiable triggerItem = InventoryUtils.get(gr, jobSchedule.getTriggerItem());
                if(triggerItem != null){
                    scheduleDto.setTriggerItemName(triggerItem.getName()).setTriggerItemTypeName(InventoryTypeService.getHumanDisplayName(triggerItem).toString());
                }
            }
            dtoList.add(scheduleDto);
        }
        final List<String> result = new ArrayList<String>(dtoList.size());
        dtoList.forEach(scheduleDto -> {
            final String summary = RenderingUtils.renderSchedule(scheduleDto, scheduleDto.getTimezoneOffsetMs(), scheduleDto.getTriggerItemName(), false);
            if(summary != null && !summary.isEmpty()){
                result.add(summary);
            }
        });
        return String.join("; ", result);
    }

    /**
     * An explicit savepoint vid on the job object takes precedence: that savepoint's consumed size
     * is used, or -1 if it does not resolve. Otherwise the size comes from the backup object's
     * latest savepoint, and only when the repository's storage type is
     * INCREMENTAL_WITH_FULL_BACKUPS. In every other case the result stays -1.
     */
    private Long getSavepointSize(final Job job, final JobObject jobObject, final BackupObject bo, final BackupRepository br, final JobExecutionStep.STATE state){
        Long savepointSize = -1L;
        if (jobObject.getSavepointVid() != null) {
            final Savepoint sp = InventoryUtils.get(gr, jobObject.getSavepointVid());
            savepointSize = sp == null ? -1L : sp.getConsumed();
        } else {
            Savepoint lastSavepoint = null;
            if(bo != null){
                // Ordering by descending id with a limit of one selects the savepoint with the
                // highest id for this backup object. When bo is null the lookup is skipped and
                // lastSavepoint stays null.
                lastSavepoint = gr.getSingleByAttribute(Savepoint.class, Restriction.desc("id").max(1), "backupObjectSavepointId", bo.getId());
            }
            if (Job.TYPE.BACKUP.equals(job.getType())) {
                // Backup size is taken only for succeeded backup steps
                if (JobExecutionStep.STATE.SUCCEEDED.equals(state) && br != null && bo != null && br.getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS && lastSavepoint != null) {
                    savepointSize = lastSavepoint.getConsumed();
                }
            } else {
                // Recovery size is taken regardless of the step state
                if (br != null && bo != null && br.getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS && lastSavepoint != null) {
                    savepointSize = lastSavepoint.getConsumed();
                }
            }
        }
        return savepointSize;
    }

    /**
     * StringUtils.equals returns false for a null action name, so a job with no current action is
     * never reported as scanning.
     */
    private boolean isInScanVirusProcess(final Job job){
        return StringUtils.equals(jobExecutionService.getCurrentActionName(job), "ScanBackupDataBeforeRecovery");
    }

    /**
     * SCANNING takes priority over the step's own state while the job's current action is the
     * scan. Otherwise the step state is mapped by name onto the log's CURRENT_STATE enum through
     * DtoHelperService.convertTo.
     */
    private JobExecutionStepLog.CURRENT_STATE getCurrentState(final JobExecutionStep jobExecutionStep){
        if(isInScanVirusProcess(jobExecutionStep.getJob())){
            return JobExecutionStepLog.CURRENT_STATE.SCANNING;
        } else {
            return DtoHelperService.convertTo(JobExecutionStepLog.CURRENT_STATE.class, jobExecutionStep.getState());
        }
    }
}
