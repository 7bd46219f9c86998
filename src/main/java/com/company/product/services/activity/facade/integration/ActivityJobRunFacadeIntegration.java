/*
 * Builds the activity-detail view for an activity that is one run of a job, and starts or stops
 * such runs through ActivityJobRunService. getCommonInfo resolves the run record, its JobExecution
 * and the owning Job, then calls getContent to render a localized summary of how many items the
 * job covers and of what kind. When the run stores no count, getContent counts the items itself,
 * and for jobs with no platform type it samples a bounded number of job objects to pick a specific
 * noun.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.integration.job.service.ActivityJobRunService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.SiteRecoveryActionServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityJobRunFacadeIntegration implements ActivityFacadeIntegration {
    /**
     * Maximum number of job objects fetched when deciding whether a job's objects are all of one
     * kind, which keeps the check bounded for large jobs.
     */
    private static final int PLATFORM_SCAN_LIMIT = 20;

    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityJobRunService activityJobRunService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("@JobSecurityCheckService.canViewActivityJob(authentication, #activityId)")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        // Access is decided by the JobSecurityCheckService bean from the caller's authentication
        // and the activity id. Missing run or execution records fail fast through assertNotNull
        // with the common.no.item key, and that failure is wrapped below as well.
        try {
            ActivityJobRun ajr = activityJobRunService.getByActivityId(activityId);
            ValidationUtils.assertNotNull(ajr, "common.no.item");
            Activity activity = ajr.getActivity();
            JobExecution jobExecution = gr.get(JobExecution.class, ajr.getJobExecutionId());
            ValidationUtils.assertNotNull(jobExecution, "common.no.item");
            Job job = jobExecution.getJob();
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);
            String content = getContent(job, ajr.getItemCount());

            // Source and target text stay null. The target id carries the execution id converted
            // to a string, and the source id carries the job id.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(content)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(null)
                    .setTarget(null)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setSpecificType(asid.getSpecificType())
                    .setSpecificUuid(asid.getSpecificUuid())
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setTargetId(jobExecution.getId().toString())
                    .setSourceId(job.getId());
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    @Override
    @PreAuthorize("@JobSecurityCheckService.canRunActivityJob(authentication, #activityId)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityJobRunService.start(activityId);
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @PreAuthorize("@JobSecurityCheckService.canRunListActivityJob(authentication, #idList)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // Permission is checked for the whole id list before any stop runs. Each id is stopped
            // in order as MANUAL with one shared reason. The first failure ends the loop so later
            // ids are not attempted, and an empty list does nothing.
            I18nKey reason = Lang.toKey("activity.stop.generic.reason");
            for (Long id : idList) {
                activityJobRunService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    private String getContent(Job job, Integer itemCount) {
        String content;
        switch (job.getType()) {
            // Site-recovery jobs are counted by their recovery actions. If that lookup throws
            // SiteRecoveryActionServiceException, the count falls back to 0 so the text still
            // renders.
            case SITE_RECOVERY:
                if (itemCount == null) {
                    try {
                        List<SiteRecoveryAction> allSiteRecoveryActions = siteRecoveryActionService.getByJob(job);
                        itemCount = allSiteRecoveryActions.size();
                    }
                    catch (SiteRecoveryActionServiceException ignore) {
                        itemCount = 0;
                    }
                }

                // The count goes both to Lang.get and to pluralFormat, whose pattern is the
                // localized text followed by a {0} placeholder.
                content = RenderingUtils.pluralFormat(
                        Lang.get("activity.site.recovery.action", itemCount) + "{0}", itemCount);
                break;

            default:
                // For other job types with no stored count, the code counts the JobObject rows
                // whose job attribute matches this job.
                itemCount = itemCount == null ? gr.getInstanceCount(JobObject.class, null, "job", job) : itemCount;
                String sourceVid = null;
                boolean mixedObjects = false;
                // Only jobs with no platform type that are not backup copies get the per-object
                // scan. Otherwise sourceVid stays null and mixedObjects stays false, so the
                // descriptor comes from the job's platform type alone.
                if (job.getHvType() == CommonConstants.HvType.NONE && !Job.TYPE.BACKUP_COPY.equals(job.getType())) {
                    try {
                        String objectWord = null;
                        // At most PLATFORM_SCAN_LIMIT objects are read, in ascending id order, so
                        // every call samples the same first objects.
                        List<JobObject> jobObjects = gr.getMultipleByAttribute(
                                JobObject.class, Restriction.asc("id").max(PLATFORM_SCAN_LIMIT), "job", job);
                        // Objects whose source id resolves to no platform type are skipped. The
                        // first resolvable object fixes sourceVid and the reference noun, and a
                        // later object with a different noun marks the set mixed and stops the
                        // scan. For example, 35 items whose first 20 share one noun still end up
                        // mixed under the limit rule below, while exactly 20 uniform items do not,
                        // because 20 is not above 20.
                        for (JobObject jobObject : jobObjects) {
                            if (eventRenderingService.resolveItemHvType(CommonConstants.HvType.NONE, jobObject.getSourceVid()) == null)
                                continue;

                            String word = Lang.getString(eventRenderingService.describe(EventConstants.ACTIVITY.NONE,
                                    CommonConstants.HvType.NONE, jobObject.getSourceVid()).getSourceObject(false));
                            if (objectWord == null) {
                                sourceVid = jobObject.getSourceVid();
                                objectWord = word;
                            }
                            else {
                                if (!objectWord.equals(word)) {
                                    mixedObjects = true;
                                    break;
                                }
                            }
                        }
                        // Not all objects were inspected, so the kinds cannot be assumed to be uniform
                        if (jobObjects.size() >= PLATFORM_SCAN_LIMIT && itemCount > PLATFORM_SCAN_LIMIT)
                            mixedObjects = true;
                    }
                    catch (RuntimeException ignore) {
                        // A runtime failure during the scan discards partial results and falls
                        // back to the platform-type description instead of failing the whole
                        // request.
                        sourceVid = null;
                        mixedObjects = false;
                    }
                }
                // A mixed set passes null instead of the sampled source id, so no single sampled
                // object steers the description.
                JobTypeDescriptor descriptor = eventRenderingService.describe(
                        EventConstants.ACTIVITY.NONE, job.getHvType(), mixedObjects ? null : sourceVid);
                // The count is prefixed as digits and a space. Backup-copy jobs and mixed sets use
                // the generic activity.backup.copy.content wording, and all others use the
                // descriptor's plural source noun. Each goes through pluralFormat with the same
                // count.
                content = itemCount + " " + (Job.TYPE.BACKUP_COPY.equals(job.getType()) || mixedObjects
                        ? RenderingUtils.pluralFormat(Lang.get("activity.backup.copy.content") + "{0}", itemCount)
                        : RenderingUtils.pluralFormat(Lang.getString(descriptor.getSourceObject(true)) + "{0}", itemCount));
                break;
        }

        return content;
    }
}
