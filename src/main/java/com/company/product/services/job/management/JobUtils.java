/*
 * Stateless static helpers for jobs: counting objects with a running VM status, checking the
 * current user's permissions, mapping job and verification types to event activities and i18n
 * keys, rendering and localizing schedule names and retention text, classifying failed full-backup
 * steps and scaling progress. Each method reads only its arguments, the Spring security context or
 * Lang. renderJobScheduleName stores schedule names in English, and localizeJobScheduleName
 * matches those English forms to re-render them in the current language. Several switch-based
 * mappings throw FeatureNotSupportedException for enum values they do not list.
 */
package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class JobUtils {
    /**
     * Counts the job's objects whose runtime status is RUNNING_VM; objects with a null status are
     * skipped, but the runtime info itself is read without a null check.
     */
    public static int countFlashBootRunningVm(Job job) {
        int runningCount = 0;
        for (JobObject jobObject : job.getObjects()) {
            JobObjectRuntimeInfo.STATUS status = jobObject.getJobObjectRuntimeInfo().getStatus();
            if (status == null) {
                continue;
            }
            switch (status) {
                case RUNNING_VM:
                    runningCount++;
                    break;
                default:
                    break;
            }
        }
        return runningCount;
    }

    /**
     * Returns true only when the current thread's authentication is a UserAuthenticationToken
     * holding at least one of the listed permissions; a null or other authentication, or an empty
     * list, gives false.
     */
    public static boolean hasPermissionOn(List<String> permissionChecks) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            for (String role : permissionChecks) {
                if (auth.hasPermission(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static I18nKey getVmVerificationTypeDisplayText(JobOptions.VM_VERIFICATION_TYPE vmVerificationType) {
        String key;
        // A null argument throws NullPointerException from the enum switch before the default
        // branch can run.
        switch (vmVerificationType) {
            case SCREENSHOT_VERIFICATION:
                key = "service.reporting.vm.verification.screenshot";
                break;
            case BOOT_VERIFICATION:
                key = "service.reporting.vm.verification.boot";
                break;
            case NONE:
                key = "service.reporting.vm.verification.none";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + vmVerificationType);
        }
        return Lang.toKey(key);
    }

    /**
     * targetStorageType matters only for RECOVERY_VMS_FROM_TAPE; every other type ignores it.
     */
    public static EventConstants.ACTIVITY toEventActivity(Job.TYPE jobType, Job.TARGET_STORAGE_TYPE targetStorageType) {
        EventConstants.ACTIVITY activity;
        switch (jobType) {
            case REPLICATION:
                activity = EventConstants.ACTIVITY.REPLICATION;
                break;
            case REAL_TIME_REPLICATION:
                activity = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;
                break;
            case BACKUP:
                activity = EventConstants.ACTIVITY.BACKUP;
                break;
            case RECOVERY_VMS:
                activity = EventConstants.ACTIVITY.RECOVER_VM;
                break;
            case BACKUP_COPY:
                activity = EventConstants.ACTIVITY.BACKUP_COPY;
                break;
            case FLASH_BOOT:
                activity = EventConstants.ACTIVITY.FLASH_BOOT;
                break;
            case REPLICA_FAILOVER:
                activity = EventConstants.ACTIVITY.FAILOVER;
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                activity = EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
                break;
            case SITE_RECOVERY:
                activity = EventConstants.ACTIVITY.SITE_RECOVERY;
                break;
            case REPLICA_FAILBACK:
                activity = EventConstants.ACTIVITY.FAILBACK;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // DISK maps to the repository activity; any other value, including null, maps to
                // the VM activity.
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
                    activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
                } else {
                    activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
                }
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
                break;
            case RECOVERY_ORACLE_DATABASE:
                activity = EventConstants.ACTIVITY.RECOVER_BACKUP;
                break;
            case FILE_LEVEL:
                activity = EventConstants.ACTIVITY.FILE_LEVEL;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job type: " + jobType);
        }
        return activity;
    }

    public static String renderJobScheduleName(JobScheduleProperties jobSchedule) {
        // A null schedule is rendered as the English manual-run text; a schedule with a blank name
        // falls back to the English position text with its position.
        if (jobSchedule != null) {
            if (StringUtils.isBlank(jobSchedule.getScheduleName())) {
                return Lang.getEnglish("services.job.execution.schedule.position.text", jobSchedule.getPosition());
            } else {
                return jobSchedule.getScheduleName();
            }
        } else {
            return Lang.getEnglish("services.job.execution.manual.text");
        }
    }

    /**
     * Reverses renderJobScheduleName: stored English forms are re-rendered in the current
     * language, and empty, null or custom names are returned unchanged.
     */
    public static String localizeJobScheduleName(String scheduleName) {
        if (StringUtils.isEmpty(scheduleName)) {
            return scheduleName;
        }

        if (scheduleName.equals(Lang.getEnglish("services.job.execution.manual.text"))) {
            return Lang.get("services.job.execution.manual.text");
        }

        // The prefix is the English position template rendered with an empty argument; if it
        // renders as P, a stored name P followed by "2" is re-rendered with argument "2". This
        // matching only works when the argument sits at the end of the template.
        String positionPrefix = Lang.getEnglish("services.job.execution.schedule.position.text", StringUtils.EMPTY);
        if (scheduleName.startsWith(positionPrefix)) {
            return Lang.get("services.job.execution.schedule.position.text", scheduleName.substring(positionPrefix.length()));
        }

        return scheduleName;
    }

    public static boolean isJobSpeedSupported(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        // False for site recovery jobs and for replication on AWS; true for every other
        // combination, including null values.
        return !ApiConstants.JOB_TYPE.SITE_RECOVERY.equals(jobType)
                && !(ApiConstants.JOB_TYPE.REPLICATION.equals(jobType) && ApiConstants.HvType.AWS.equals(hvType));
    }

    public static String renderJobScheduleRetentionTypeText(JobScheduleConstants.ScheduleRetentionType type) {
        // A null type throws NullPointerException from the enum switch rather than the
        // FeatureNotSupportedException in the default branch.
        switch (type) {
            case WEEKLY:
                return Lang.get("service.rendering.WEEKLY");
            case MONTHLY:
                return Lang.get("service.rendering.MONTHLY");
            case YEARLY:
                return Lang.get("service.rendering.YEARLY");
            case PERIODIC:
                return Lang.get("service.rendering.PERIODIC");
            case RUN_AFTER_JOB:
                return  Lang.get("service.rendering.AFTER_JOB");
            default:
                throw new FeatureNotSupportedException("Unknown schedule retention type: " + type);
        }
    }

    public static String renderJobScheduleRetentionText(Integer customKeepSavepointCount,
                                                        JobScheduleConstants.CustomKeepSavepointType customKeepType,
                                                        Integer lastSavepointKeep) {
        // When no custom keep type is set, the last-savepoint count decides the text; if both are
        // null, the switch below throws NullPointerException.
        if (customKeepType == null && lastSavepointKeep != null) {
            return Lang.get("service.rendering.schedule.retention.text1", lastSavepointKeep);
        }
        switch (customKeepType) {
            case DAYS:
                // The count is unboxed for the comparison, so a null count throws; a count of 1
                // selects the singular unit, and 3 selects the plural. The same pattern repeats
                // for weeks, months and years.
                return Lang.get("service.rendering.schedule.retention.text",
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ?
                                "service.rendering.DAY" : "service.rendering.DAYS"));
            case WEEKS:
                return Lang.get("service.rendering.schedule.retention.text",
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ?
                                "service.rendering.WEEK" : "service.rendering.WEEKS"));
            case MONTHS:
                return Lang.get("service.rendering.schedule.retention.text",
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ?
                                "service.rendering.MONTH" : "service.rendering.MONTHS"));
            case YEARS:
                return Lang.get("service.rendering.schedule.retention.text",
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ?
                                "service.rendering.YEAR" : "service.rendering.YEARS"));
            default:
                throw new FeatureNotSupportedException("Unknown custom keep savepoint type: " + customKeepType);
        }
    }

	/**
	 * Judge if the job execution step was failed or stopped and with the full backup
	 *
	 * @param jes the job execution step to check
	 * @return True if the job execution step was failed or stopped and with the full backup, false otherwise
	 */
	public static boolean isFailedWithFullBackup(JobExecutionStep jes) {
		return isFailedWithFullBackup(jes.getState(), jes.getFullBackup());
	}

	public static boolean isFailedWithFullBackup(JobExecutionStep.STATE state, Boolean fullBackup) {
		// A null fullBackup counts as false, so only FAILED or STOPPED steps explicitly marked as
		// full backups return true.
		return (state == JobExecutionStep.STATE.FAILED || state == JobExecutionStep.STATE.STOPPED)
				&& fullBackup != null && fullBackup;
	}
	
	public static int calculateProgress(final double actionIndex, final int totalActions) {
		// Divides in double, so the fraction is kept, and a zero total does not throw
		// ArithmeticException; for example, index 3 of 4 gives 0.75 times PROGRESS_10000,
		// truncated toward zero by the cast.
		return (int) (actionIndex / totalActions * CommonConstants.PROGRESS_10000);
	}

}
