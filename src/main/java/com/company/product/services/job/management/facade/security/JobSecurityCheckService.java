/*
 * Decides whether a user may view, run, create, edit, manage, clone or delete jobs, and whether
 * licensing allows creating new jobs. Public can* methods resolve a job or job type from an id,
 * activity id, request DTO or type name, then funnel into hasEditJobStep. It looks up a permission
 * name in JOB_TYPE_STEP_MAPS by sub-permission and job type and asks the UserAuthenticationToken
 * whether it holds that permission. Saving or cloning also consults licensingService, and recovery
 * objects such as MS_SQL skip the map and use fixed permission names. The only shared state is the
 * static permission map, built at class load and read only by hasEditJobStep. Depending on the
 * method, the user comes from the Authentication argument or from AuthenticationInfoService.
 */
package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.job.management.call.CollectReplicationStateRequest;
import com.company.product.api.services.job.management.dto.CheckReplicationStateResponse;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.MigrateJobSchedulesRequestDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

@Service("JobSecurityCheckService")
public class JobSecurityCheckService {

    /**
     * Used only by canSave, and only for new jobs, to check hypervisor and per-type creation
     * licences.
     */
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by canClone to turn a stored job back into a JobDto.
     */
    @Autowired
    private JobDtoConversionService jobDtoConversionService;

    /**
     * Names that canCreateJob accepts besides Job.TYPE names; each maps to a fixed permission in
     * the enum overload of hasCreateJobPermission instead of going through JOB_TYPE_STEP_MAPS.
     */
    private enum JOB_TYPE_RECOVERY_OBJECTS {
        EXPORT_BACKUP,
        MS_SQL,
        MS_AD,
        EXCHANGE,
        RTS,
        VIRTUAL_MOUNT,
        OFFICE365,
        NAS,
        FILE_LEVEL_RECOVERY;

        /**
         * Scans the constants for one whose toString equals jobType. No constant here overrides
         * toString, so that is its name. Unlike valueOf it returns null instead of throwing for
         * unknown names, including null input, because equals(null) is false.
         */
        static JOB_TYPE_RECOVERY_OBJECTS getType(String jobType) {
            return Arrays.stream(JOB_TYPE_RECOVERY_OBJECTS.values()).filter(x -> x.toString().equals(jobType)).findFirst().orElse(null);
        }
    }

    /**
     * Keys of the outer JOB_TYPE_STEP_MAPS. Each picks the group of permission names checked for
     * one kind of action on a job.
     */
    private enum JOB_SUB_PERMISSION {
        VIEW,
        MANAGE,
        RUN,
        CREATE,
        EDIT_SOURCE,
        EDIT_TARGET,
        EDIT_NETWORKS,
        EDIT_RE_IP,
        EDIT_SCHEDULE,
        EDIT_RETENTION,
        EDIT_OPTIONS
    }

    /**
     * Outer key is the action, inner key the job type, value the permission name the user must
     * hold. A missing inner entry makes hasEditJobStep return false without asking the token, so
     * leaving a type out of a group denies that action for that type. canViewAnyJob and
     * canEditJobOptions repeat the distinct VIEW and EDIT_OPTIONS names by hand, so changes here
     * must be copied there.
     */
    private static final Map<JOB_SUB_PERMISSION, HashMap<Job.TYPE, String>> JOB_TYPE_STEP_MAPS = new HashMap<>() {{
        put(JOB_SUB_PERMISSION.VIEW, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_VIEW_BACKUP_JOB");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_VIEW_BACKUP_COPY_JOB");
            put(Job.TYPE.REPLICATION, "PERMISSION_VIEW_REPLICATION_JOB");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_VIEW_REAL_TIME_REPLICATION_JOB");
            put(Job.TYPE.RECOVERY_VMS, "PERMISSION_VIEW_FULL_RECOVERY_JOB");
            put(Job.TYPE.FLASH_BOOT, "PERMISSION_VIEW_FLASH_BOOT_JOB");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB");
            // Plain and real-time failover share one permission name, so granting it covers both
            // job types. The two tape recovery types below and FILE_LEVEL with BACKUP pair up the
            // same way in every group.
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_VIEW_REPLICA_FAILBACK_JOB");
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_VIEW_SITE_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_VIEW_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_VIEW_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_VIEW_ORACLE_DATABASE_RECOVERY_JOB");
            // FILE_LEVEL jobs are checked with the backup job permission names in every group
            // where they appear.
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_VIEW_BACKUP_JOB");
        }});
        put(JOB_SUB_PERMISSION.MANAGE, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_MANAGE_BACKUP_JOB");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_MANAGE_BACKUP_COPY_JOB");
            put(Job.TYPE.REPLICATION, "PERMISSION_MANAGE_REPLICATION_JOB");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB");
            put(Job.TYPE.RECOVERY_VMS, "PERMISSION_MANAGE_FULL_RECOVERY_JOB");
            put(Job.TYPE.FLASH_BOOT, "PERMISSION_MANAGE_FLASH_BOOT_JOB");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_MANAGE_FAILOVER_TO_REPLICA_JOB");
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_MANAGE_FAILOVER_TO_REPLICA_JOB");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_MANAGE_REPLICA_FAILBACK_JOB");
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_MANAGE_SITE_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_MANAGE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_MANAGE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_MANAGE_ORACLE_DATABASE_RECOVERY_JOB");
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_MANAGE_BACKUP_JOB");
        }});
        put(JOB_SUB_PERMISSION.RUN, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_START_STOP_BACKUP_JOB");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_START_STOP_BACKUP_COPY_JOB");
            put(Job.TYPE.REPLICATION, "PERMISSION_START_STOP_REPLICATION_JOB");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_START_STOP_REAL_TIME_REPLICATION_JOB");
            put(Job.TYPE.RECOVERY_VMS, "PERMISSION_START_STOP_FULL_RECOVERY_JOB");
            put(Job.TYPE.FLASH_BOOT, "PERMISSION_START_STOP_FLASH_BOOT_JOB");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_START_STOP_FAILOVER_TO_REPLICA_JOB");
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_START_STOP_FAILOVER_TO_REPLICA_JOB");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_START_STOP_REPLICA_FAILBACK_JOB");
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_START_STOP_SITE_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_START_STOP_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_START_STOP_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_START_STOP_ORACLE_DATABASE_RECOVERY_JOB");
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_START_STOP_BACKUP_JOB");
        }});
        put(JOB_SUB_PERMISSION.CREATE, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_CREATE_BACKUP_JOB");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_CREATE_BACKUP_COPY_JOB");
            put(Job.TYPE.REPLICATION, "PERMISSION_CREATE_REPLICATION_JOB");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_CREATE_REAL_TIME_REPLICATION_JOB");
            put(Job.TYPE.RECOVERY_VMS, "PERMISSION_CREATE_FULL_RECOVERY_JOB");
            put(Job.TYPE.FLASH_BOOT, "PERMISSION_CREATE_FLASH_BOOT_JOB");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_CREATE_FAILOVER_TO_REPLICA_JOB");
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_CREATE_FAILOVER_TO_REPLICA_JOB");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_CREATE_REPLICA_FAILBACK_JOB");
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_CREATE_SITE_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_CREATE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_CREATE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
            put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_CREATE_ORACLE_DATABASE_RECOVERY_JOB");
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_CREATE_BACKUP_JOB");
        }});
        put(JOB_SUB_PERMISSION.EDIT_SOURCE, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_SOURCE");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_SOURCE");
            put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_SOURCE");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SOURCE");
            put(Job.TYPE.RECOVERY_VMS, "PERMISSION_EDIT_FULL_RECOVERY_JOB_SOURCE");
            put(Job.TYPE.FLASH_BOOT, "PERMISSION_EDIT_FLASH_BOOT_JOB_SOURCE");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE");
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_SOURCE");
            // For SITE_RECOVERY the source step uses a permission named ..._ACTIONS rather than
            // ..._SOURCE.
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS");
            put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_SOURCE");
            put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_SOURCE");
            put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_SOURCE");
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_SOURCE");
        }});
        // SITE_RECOVERY and RECOVERY_ORACLE_DATABASE have no entry here, so
        // hasEditJobTargetsPermission is false for them whatever the user holds.
        put(JOB_SUB_PERMISSION.EDIT_TARGET, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_TARGET");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_TARGET");
            put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_TARGET");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_TARGET");
            put(Job.TYPE.RECOVERY_VMS, "PERMISSION_EDIT_FULL_RECOVERY_JOB_TARGET");
            put(Job.TYPE.FLASH_BOOT, "PERMISSION_EDIT_FLASH_BOOT_JOB_TARGET");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET");
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_TARGET");
            put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_TARGET");
            put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_TARGET");
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_TARGET");
        }});
        // Only replication, failover, failback and site recovery types have network or re-IP
        // permissions. For example, hasEditJobNetworksPermission(auth, BACKUP) is always false.
        put(JOB_SUB_PERMISSION.EDIT_NETWORKS, new HashMap<>() {{
            put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_NETWORK");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_NETWORK");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK");
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_NETWORK");
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_NETWORK");
        }});
        put(JOB_SUB_PERMISSION.EDIT_RE_IP, new HashMap<>() {{
            put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_RE_IP");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RE_IP");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP");
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP");
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP");
        }});
        // Schedules are editable only for these seven types. Recovery, failover, failback and tape
        // jobs have no schedule entry.
        put(JOB_SUB_PERMISSION.EDIT_SCHEDULE, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_SCHEDULE");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_SCHEDULE");
            put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_SCHEDULE");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SCHEDULE");
            put(Job.TYPE.FLASH_BOOT, "PERMISSION_EDIT_FLASH_BOOT_JOB_SCHEDULE");
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_SCHEDULE");
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_SCHEDULE");
        }});
        // Retention applies only to backup, backup copy, both replication kinds and FILE_LEVEL.
        put(JOB_SUB_PERMISSION.EDIT_RETENTION, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_RETENTION");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_RETENTION");
            put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_RETENTION");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RETENTION");
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_RETENTION");
        }});
        put(JOB_SUB_PERMISSION.EDIT_OPTIONS, new HashMap<>() {{
            put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_OPTIONS");
            put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS");
            put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_OPTIONS");
            put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_OPTIONS");
            put(Job.TYPE.RECOVERY_VMS, "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS");
            put(Job.TYPE.FLASH_BOOT, "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS");
            put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS");
            put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS");
            put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_OPTIONS");
            put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_OPTIONS");
            put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS");
            put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS");
            put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_OPTIONS");
            put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_OPTIONS");
        }});
    }};

    /**
     * extractJobFromActivity and the view check both use the user from
     * AuthenticationInfoService.getUserAuthentication(). The authentication argument does not
     * change the result. An activity with no linked job gives false.
     */
    public <T extends Long> boolean canViewActivityJob(Authentication authentication, T activityId) {
        final Job job = extractJobFromActivity(authentication, activityId);
        return job != null && hasView(AuthenticationInfoService.getUserAuthentication(), job.getType());
    }

    public <T extends Long> boolean canRunActivityJob(Authentication authentication, T activityId) {
        final Job job = extractJobFromActivity(authentication, activityId);
        return job != null && hasRunJobPermission(AuthenticationInfoService.getUserAuthentication(), job.getType());
    }

    /**
     * Stops at the first activity the user may not run. An empty argument list passes the loop and
     * returns true.
     */
    public <T extends Long> boolean canRunListActivityJob(Authentication authentication, T... activityIds) {
        for (T activityId : activityIds) {
            if (!canRunActivityJob(authentication, activityId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The casts run only after getJob returned a job, which it does only for a
     * UserAuthenticationToken. The user needs both the group report permission and view permission
     * for this job's type.
     */
    public <T extends Long> boolean canReportJob(Authentication authentication, T id) {
        Job job = getJob(authentication, id);
        return job != null && ((UserAuthenticationToken) authentication).hasPermission("PERMISSION_CREATE_JOB_GROUP_REPORT")
                && hasView((UserAuthenticationToken)authentication, job.getType());
    }

    /**
     * Requires the group report permission first. With it, an empty vid or a vid whose item is not
     * a Job is allowed, and only a Job target adds the per-type view check.
     */
    public <T extends Long> boolean canCollectValidDates(Authentication authentication, String vid) {
        if (authentication instanceof UserAuthenticationToken
                && ((UserAuthenticationToken) authentication).hasPermission("PERMISSION_CREATE_JOB_GROUP_REPORT")) {
            if (StringUtils.isEmpty(vid)) {
                return true;
            }
            Identifiable target = InventoryUtils.get(gr, vid);
            return !(target instanceof Job) || hasView((UserAuthenticationToken)authentication, ((Job) target).getType());
        }
        return false;
    }

    public <T extends Long> boolean canViewJob(Authentication authentication, T jobId) {
        Job job = getJob(authentication, jobId);
        return job != null && hasView((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * These eleven names are the distinct values of the VIEW group in JOB_TYPE_STEP_MAPS, so
     * holding view permission for any single job type passes.
     */
    public boolean canViewAnyJob(Authentication authentication) {
        if (!(authentication instanceof UserAuthenticationToken)) return false;
        return ((UserAuthenticationToken)authentication).hasAnyPermission("PERMISSION_VIEW_BACKUP_JOB",
                "PERMISSION_VIEW_BACKUP_COPY_JOB",
                "PERMISSION_VIEW_REPLICATION_JOB",
                "PERMISSION_VIEW_REAL_TIME_REPLICATION_JOB",
                "PERMISSION_VIEW_FULL_RECOVERY_JOB",
                "PERMISSION_VIEW_FLASH_BOOT_JOB",
                "PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB",
                "PERMISSION_VIEW_REPLICA_FAILBACK_JOB",
                "PERMISSION_VIEW_SITE_RECOVERY_JOB",
                "PERMISSION_VIEW_FROM_TAPE_TO_BACKUP_RECOVERY_JOB",
                "PERMISSION_VIEW_ORACLE_DATABASE_RECOVERY_JOB");
    }

    /**
     * These eleven names are the distinct values of the EDIT_OPTIONS group. One of them is enough,
     * whatever the job type.
     */
    public boolean canEditJobOptions(Authentication authentication) {
        if (!(authentication instanceof UserAuthenticationToken)) return false;
        return ((UserAuthenticationToken)authentication).hasAnyPermission("PERMISSION_EDIT_BACKUP_JOB_OPTIONS",
                "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS",
                "PERMISSION_EDIT_REPLICATION_JOB_OPTIONS",
                "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_OPTIONS",
                "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS",
                "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS",
                "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS",
                "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_OPTIONS",
                "PERMISSION_EDIT_SITE_RECOVERY_JOB_OPTIONS",
                "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS",
                "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_OPTIONS");
    }

    /**
     * A non-user Authentication or a null jobType makes getAuthentication or getJobType return
     * null, giving false. Otherwise any one of the seven edit sub-permissions for the type is
     * enough.
     */
    public boolean canEditBasedOnType(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job.TYPE type = getJobType(jobType);
        return auth != null && type != null && canEditJob(auth, type);
    }

    public boolean canEditJobSource(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job.TYPE type = getJobType(jobType);
        return auth != null && type != null && hasEditJobSourcesPermission(auth, type);
    }

    public boolean canEditJobTarget(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job.TYPE type = getJobType(jobType);
        return auth != null && type != null && hasEditJobTargetsPermission(auth, type);
    }

    /**
     * Needs target-edit permission for both BACKUP and REPLICATION job types. Holding only one of
     * them returns false.
     */
    public boolean canRunDataConsistencyCheck(Authentication authentication) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        return auth!= null && hasEditJobTargetsPermission(auth, Job.TYPE.BACKUP)
                && hasEditJobTargetsPermission(auth, Job.TYPE.REPLICATION);
    }

    /**
     * The job is looked up before the user is checked. An id with no stored job returns false,
     * whatever the Authentication is.
     */
    public boolean canEnableDataConsistencyCheck(Authentication authentication, Long id) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job job = gr.get(Job.class, id);
        if (job == null) {
            return false;
        }
        return auth != null && hasEditJobTargetsPermission(auth, job.getType());
    }

    public boolean canEditJobSchedule(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job.TYPE type = getJobType(jobType);
        return auth != null && type != null && hasEditJobSchedulePermission(auth, type);
    }

    /**
     * Existing jobs need any edit permission for their type. New jobs need the type's create
     * permission plus, in the switch below, a creation licence. Example: a new REPLICATION job
     * with HvType NONE skips the hypervisor licence, so the result is hasCreateJobPermission(auth,
     * REPLICATION) and the JOB_CAN_CREATE_REPLICATION licence. The same job with a valid id only
     * needs canEditJob.
     */
    public <T extends SaveJobRequestDto> boolean canSave(Authentication authentication, T requestDto) {
        if (!(authentication instanceof UserAuthenticationToken)) return false;
        JobDto dto = requestDto.getJob();
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        // Whether the request targets a stored job is decided only by the id being valid. A DTO
        // without a valid id is treated as a new job.
        final boolean hasValidId = ValidationUtils.isValidId(dto.getId());
        boolean isNew = !hasValidId;
        boolean hvTypeAllows = true;
        boolean typeAllows = true;
        // The hypervisor licence is checked only for new jobs that are not BACKUP_COPY and have a
        // hypervisor type other than NONE.
        if (isNew && (dto.getType() != ApiConstants.JOB_TYPE.BACKUP_COPY) && (dto.getHvType() != ApiConstants.HvType.NONE)) {
            hvTypeAllows = licensingService.canDo(LicensingConstants.PROPERTY_CLASS.JOB_CAN_CREATE_FOR_HYPERVISOR,
                    DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()), false);
        }
        Job.TYPE jt = DtoHelperService.convertTo(Job.TYPE.class, dto.getType());
        // This sets the permission part. In the switch below, each "!isNew ||" lets existing jobs
        // skip the licence check.
        if (hasValidId) {
            typeAllows = canEditJob(auth, jt);
        } else {
            typeAllows = hasCreateJobPermission(auth, jt);
        }
        // Each case adds the creation licence for its type. Types not listed fall to default and
        // are refused.
        switch (dto.getType()) {
            case REPLICATION:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REPLICATION, false));
                break;
            case REAL_TIME_REPLICATION:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION, false));
                break;
            case BACKUP:
            case FILE_LEVEL:
                typeAllows = typeAllows &&
                        (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_BACKUP, false));
                break;
            case BACKUP_COPY:
                // Backup copy to tape replaces the earlier result instead of combining with it.
                // New tape copies need PERMISSION_CREATE_JOB_BACKUP_COPY_TO_TAPE rather than the
                // CREATE group name, plus the tape licence.
                if (ApiConstants.JOB_TARGET_STORAGE_TYPE.TAPE == dto.getTargetStorageType()) {
                    typeAllows = (hasValidId ?
                            canEditJob(auth, jt) :
                            auth.hasPermission("PERMISSION_CREATE_JOB_BACKUP_COPY_TO_TAPE"))
                            && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE, false));
                } else {
                    typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_BACKUP_COPY, false));
                }
                break;
            case RECOVERY_VMS:
            case RECOVERY_ORACLE_DATABASE:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_RECOVERY, false));
                break;
            case FLASH_BOOT:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_FLASH_VM_BOOT, false));
                break;
            case REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REPLICA_FAILOVER, false));
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER, false));
                break;
            case SITE_RECOVERY:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_SITE_RECOVERY, false));
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // Recovery to a new VM from tape uses its own licence. Any other target storage
                // type uses the general tape licence.
                if (ApiConstants.JOB_TARGET_STORAGE_TYPE.NEW_VM == dto.getTargetStorageType()) {
                    typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE_RECOVERY_VM, false));
                } else {
                    typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE, false));
                }
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE, false));
                break;
            // Any job type not named above is refused even if the user holds its permissions.
            default:
                typeAllows = false;
                break;
        }

        // Both the type and permission result and the hypervisor licence result must hold.
        return typeAllows && hvTypeAllows;
    }


    private Job.TYPE getJobType(ApiConstants.JOB_TYPE jobType) {
        return jobType != null ? DtoHelperService.convertTo(Job.TYPE.class, jobType) : null;
    }

    /**
     * True if any of the seven EDIT_* groups grants a permission for this type. VIEW, MANAGE, RUN
     * and CREATE do not count as editing.
     */
    private static boolean canEditJob(UserAuthenticationToken auth, Job.TYPE jt) {
        return hasEditJobSourcesPermission(auth, jt)
                || hasEditJobTargetsPermission(auth, jt)
                || hasEditJobNetworksPermission(auth, jt)
                || hasEditJobSchedulePermission(auth, jt)
                || hasEditJobRetentionPermission(auth, jt)
                || hasEditJobReIpPermission(auth, jt)
                || hasEditJobOptionsPermission(auth, jt);
    }

    /**
     * Needs target-edit permission on BACKUP or on BACKUP_COPY. Either one suffices.
     */
    public static boolean canChangeBulkJobsDestination(UserAuthenticationToken auth) {
        return hasEditJobTargetsPermission(auth, Job.TYPE.BACKUP)
                || hasEditJobTargetsPermission(auth, Job.TYPE.BACKUP_COPY);
    }

    /**
     * Works out the job ids from the request class, checks that every id exists, then needs run
     * permission for each job's type. A non-user Authentication returns false before any lookup.
     */
    public <T> boolean canRun(Authentication authentication, T request) {
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            // Pattern-matching switch: single-id requests are wrapped in a one-element array so
            // one loop serves all of them. A null request or any other class throws
            // FeatureNotSupportedException.
            final Long[] jobIds = switch (request) {
                case RunRequestDto runRequestDto -> runRequestDto.getJobIds();
                case StopRequestDto stopRequestDto -> stopRequestDto.getJobIds();
                case CheckReplicationStateResponse checkReplicationStateResponse -> checkReplicationStateResponse.getJobIds();
                case CollectReplicationStateRequest collectReplicationStateRequest -> new Long[]{collectReplicationStateRequest.getJobId()};
                case PostMessageRequestDto postMessageRequestDto -> new Long[]{postMessageRequestDto.getJobId()};
                case null, default -> throw new FeatureNotSupportedException("unsupported request type");
            };
            boolean typeAllows = false;
            // Runs before the loop so an unknown id raises ItemNoLongerExistsException listing all
            // missing ids, instead of failing on the first missing job inside the loop.
            assertJobsExist(jobIds);
            for (final Long id : jobIds) {
                final Job job = gr.get(Job.class, id);
                typeAllows = hasRunJobPermission(auth, job.getType());
                if (!typeAllows) {
                    return false;
                }
            }
            // Reached only when every job passed. With an empty id array the loop never runs and
            // typeAllows stays false, unlike canRunListActivityJob, which returns true.
            return typeAllows;
        }
        return false;
    }

    /**
     * Same rules as the request-based overload: ids are checked for existence first, and an empty
     * list gives false.
     */
    public <T extends Long> boolean canRun(Authentication authentication, T ...idList) {
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            assertJobsExist(idList);
            boolean typeAllows = false;
            for (final Long id : idList) {
                final Job job = gr.get(Job.class, id);
                typeAllows = hasRunJobPermission(auth, job.getType());
                if (!typeAllows) {
                    return false;
                }
            }
            return typeAllows;
        }
        return false;
    }

    /**
     * Uses the current user from AuthenticationInfoService and needs create permission for each
     * job's type. An empty list returns true after the existence check.
     */
    public <T extends Long> boolean canEnableOrDeleteListJobs(T ...idList) {
        final UserAuthenticationToken authentication = AuthenticationInfoService.getUserAuthentication();
        if(authentication == null) {
            return false;
        }
        assertJobsExist(idList);
        for (final Long id : idList) {
            final Job job = gr.get(Job.class, id);
            if (!hasCreateJobPermission(authentication, job.getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects every id that is invalid or has no stored job, so one exception names them all
     * instead of only the first.
     */
    private void assertJobsExist(final Long ...jobIds) {
        final List<Long> missingIds = Arrays.stream(jobIds)
                .filter(id -> !ValidationUtils.isValidId(id) || gr.get(Job.class, id) == null)
                .collect(Collectors.toList());
        if(missingIds.isEmpty()){
            return;
        }
        // Example: missing ids 4 and 9 use the plural key with the text "4, 9". A single missing
        // id uses the singular key.
        final String key = missingIds.size() == 1 ? "services.job.id.does.not.exist" : "services.job.ids.do.not.exist";
        throw new ItemNoLongerExistsException(Lang.get(key, missingIds.stream().map(String::valueOf).collect(Collectors.joining(", "))));
    }

    public <T extends Long> boolean canEnableOrDelete(Authentication authentication, T id) {
        final Job job = getJob(authentication, id);
        return job != null && hasCreateJobPermission((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Unlike the id overload, this casts without an instanceof check, so callers must pass a
     * UserAuthenticationToken. Create permission also governs enabling and deleting.
     */
    public <T extends Job.TYPE> boolean canEnableOrDelete(Authentication authentication, T jobType) {
        return hasCreateJobPermission((UserAuthenticationToken) authentication, jobType);
    }

    public <T extends Long> boolean canManage(Authentication authentication, T id) {
        final Job job = getJob(authentication, id);
        return job != null && hasManage((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Casts without an instanceof check and converts the API job type to Job.TYPE before looking
     * up the MANAGE permission.
     */
    public <T extends ApiConstants.JOB_TYPE> boolean canManage(Authentication authentication, T jobType) {
        return hasManage((UserAuthenticationToken) authentication, DtoHelperService.convertTo(Job.TYPE.class, jobType));
    }

    /**
     * Either the options-edit permission or the manage permission for the job's type allows
     * renaming.
     */
    public <T extends Long> boolean canRename(Authentication authentication, T id) {
        final Job job = getJob(authentication, id);
        return job != null && (hasEditJobOptionsPermission((UserAuthenticationToken) authentication, job.getType())
                || hasManage((UserAuthenticationToken) authentication, job.getType()));
    }

    public <T> boolean canSaveJobRetentionPolicy(Authentication authentication, T dto) {
        final Long jobId = ((SaveJobRetentionPolicyDto)dto).getJobId();
        final Job job = getJob(authentication, jobId);
        return job != null && hasEditJobRetentionPermission((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Schedule-edit permission allows it outright. Retention-edit permission also allows it, but
     * only when the stored job's scheduleRetention is TRUE and the request also sets
     * scheduleRetention. A null stored flag counts as false through Boolean.TRUE.equals.
     */
    public <T> boolean canSaveJobSchedules(Authentication authentication, T dto) {
        SaveJobSchedulesDto schedulesDto = (SaveJobSchedulesDto) dto;
        Job job = getJob(authentication, schedulesDto.getJobId());
        if (job == null) return false;
        UserAuthenticationToken auth = (UserAuthenticationToken)authentication;
        return hasEditJobSchedulePermission(auth, job.getType()) ||
                (Boolean.TRUE.equals(job.getScheduleRetention()) && schedulesDto.isScheduleRetention() && hasEditJobRetentionPermission(auth, job.getType()));
    }

    /**
     * A null id array is refused. An empty array returns true.
     */
    public <T> boolean canMigrateJobSchedules(Authentication authentication, T dto) {
        if (!(authentication instanceof UserAuthenticationToken)) return false;
        Long[] jobIds = ((MigrateJobSchedulesRequestDto)dto).getJobIds();
        if (jobIds == null) {
            return false;
        }
        for (Long jobId : jobIds) {
            // Invalid ids and ids with no stored job are skipped rather than refused. Only
            // existing jobs whose type lacks schedule-edit permission cause false.
            final Job job = ValidationUtils.isValidId(jobId) ? gr.get(Job.class, jobId) : null;
            if (job != null && !hasEditJobSchedulePermission((UserAuthenticationToken) authentication, job.getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opening a job for editing needs only one of the seven edit sub-permissions for its type.
     */
    public <T extends Long> boolean canGetJobForEditing(Authentication authentication, T id) {
        final Job job = getJob(authentication, id);
        return job != null && canEditJob((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Returns null for a non-user Authentication or an invalid id. Callers rely on this: their
     * later casts run only when a job came back.
     */
    private <T extends Long> Job getJob(Authentication authentication, T id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return null;
        }
        if (!ValidationUtils.isValidId(id)) {
            return null;
        }
        final Job job = gr.get(Job.class, id);
        // A valid id with no stored job is passed to ValidationUtils.assertNotNull with key
        // common.no.item, rather than returning null like the other cases.
        ValidationUtils.assertNotNull(job, "common.no.item");
        return job;
    }


    public static boolean hasViewByType(Job.TYPE jobType) {
        final UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        return auth != null && hasView(auth, jobType);
    }

    public static boolean hasView(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.VIEW);
    }

    private boolean hasManage(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.MANAGE);
    }

    /**
     * PERMISSION_JOB__RUN_ONLY allows running every job type. Without it, the RUN group name for
     * the type is required.
     */
    private boolean hasRunJobPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return auth.hasPermission("PERMISSION_JOB__RUN_ONLY")
                || hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.RUN);
    }

    /**
     * Example: "MS_SQL" is a recovery object and needs PERMISSION_RUN_OLR_MS_SQL. "BACKUP" is not,
     * so it goes to Job.TYPE and needs PERMISSION_CREATE_BACKUP_JOB.
     */
    public static boolean canCreateJob(String jobType) {
        final UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        // getType is called again inside the condition. Because auth and jobType are tested first,
        // a missing user returns false without the permission lookup.
        if (JOB_TYPE_RECOVERY_OBJECTS.getType(jobType) != null) {
            return auth != null && jobType != null
                    && hasCreateJobPermission(auth, JOB_TYPE_RECOVERY_OBJECTS.getType(jobType));
        }
        // The null checks short-circuit before Job.TYPE.valueOf, which throws
        // IllegalArgumentException for a name that is neither a recovery object nor a job type.
        return auth != null && jobType != null && hasCreateJobPermission(auth, Job.TYPE.valueOf(jobType));
    }

    /**
     * Job.TYPE.valueOf throws for unknown names. Recovery object names are not accepted here.
     */
    public static boolean canEditJob(String jobType) {
        final UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        return auth != null && jobType != null && canEditJob(auth, Job.TYPE.valueOf(jobType));
    }

    /**
     * Returns null for any other Authentication type, which the type-based canEdit* methods treat
     * as refusal.
     */
    private static UserAuthenticationToken getAuthentication(Authentication authentication) {
        return authentication instanceof UserAuthenticationToken ? (UserAuthenticationToken) authentication : null;
    }

    /**
     * Follows activity to ActivityJobRun to JobExecution to Job. No user, an invalid id or a
     * missing link at any step gives null.
     */
    private <T extends Long> Job extractJobFromActivity(Authentication authentication, T activityId) {
        final UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        if (auth == null) {
            return null;
        }
        if (!ValidationUtils.isValidId(activityId)) {
            return null;
        }
        // The run is matched on the activity's id through the "activity" alias. At most one run is
        // expected per activity.
        final ActivityJobRun ajr = gr.getSingleByAttribute(ActivityJobRun.class, Restriction.withAlias("activity"), "activity.id", activityId);
        if (ajr == null) {
            return null;
        }
        final JobExecution jobExecution = gr.get(JobExecution.class, ajr.getJobExecutionId());
        return jobExecution != null ? jobExecution.getJob() : null;
    }

    /**
     * Every current constant has a case, so this switch always returns. Recovery objects use fixed
     * permission names instead of JOB_TYPE_STEP_MAPS.
     */
    private static boolean hasCreateJobPermission(UserAuthenticationToken auth, JOB_TYPE_RECOVERY_OBJECTS jobType) {
        switch (jobType) {
            case EXPORT_BACKUP:
                return auth.hasPermission("PERMISSION_RUN_BACKUP_EXPORT");
            case MS_SQL:
                return auth.hasPermission("PERMISSION_RUN_OLR_MS_SQL");
            case MS_AD:
                return auth.hasPermission("PERMISSION_RUN_OLR_MS_AD");
            case EXCHANGE:
                return auth.hasPermission("PERMISSION_RUN_OLR_MS_EXCHANGE");
            case RTS:
                return auth.hasPermission("PERMISSION_RUN_FLR");
            case VIRTUAL_MOUNT:
                return auth.hasPermission("PERMISSION_RUN_DISK_MOUNT");
            case OFFICE365:
                return auth.hasPermission("PERMISSION_RUN_OFFICE365_RECOVERY");
            // RTS, NAS and FILE_LEVEL_RECOVERY all require the same PERMISSION_RUN_FLR.
            case NAS:
            case FILE_LEVEL_RECOVERY:
                return auth.hasPermission("PERMISSION_RUN_FLR");
        }
        // Reached only by a constant that has no case above.
        throw new FeatureNotSupportedException("Unsupported job type: " + jobType);
    }

    private static boolean hasCreateJobPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.CREATE);
    }


    private static boolean hasEditJobSourcesPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_SOURCE);
    }

    private static boolean hasEditJobTargetsPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_TARGET);
    }

    private static boolean hasEditJobNetworksPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_NETWORKS);
    }

    private static boolean hasEditJobReIpPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_RE_IP);
    }

    private static boolean hasEditJobSchedulePermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_SCHEDULE);
    }

    private static boolean hasEditJobRetentionPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_RETENTION);
    }

    private static boolean hasEditJobOptionsPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_OPTIONS);
    }

    /**
     * Single lookup used by all per-type checks. The outer map currently has an entry for every
     * sub-permission, so the first test only matters if a sub-permission is added without a group.
     */
    private static boolean hasEditJobStep(UserAuthenticationToken auth, Job.TYPE jobType, JOB_SUB_PERMISSION subPermissionType) {
        if (JOB_TYPE_STEP_MAPS.get(subPermissionType) == null) {
            return false;
        }
        // A type missing from the group gives null, and isNotEmpty then returns false without
        // asking the token. Example: (BACKUP, EDIT_RE_IP) is false for every user.
        String permissionName = JOB_TYPE_STEP_MAPS.get(subPermissionType).get(jobType);
        return StringUtils.isNotEmpty(permissionName) && auth.hasPermission(permissionName);
    }

    /**
     * Checks a clone as if it were a new job, so create permission and creation licences apply
     * rather than edit permission.
     */
    public boolean canClone(Authentication authentication, Long id) {
        Job job = gr.get(Job.class, id);
        // Clearing the id makes canSave see an invalid id and take the new-job path.
        JobDto jobDto = jobDtoConversionService.create(job).setId(null);
        return canSave(authentication, new SaveJobRequestDto().setJob(jobDto));
    }
    /**
     * Unlike the other checks, this compares the raw authority strings of the current
     * Authentication rather than calling UserAuthenticationToken.hasPermission.
     */
    public static boolean canEdit(ApiConstants.JOB_TYPE jobType, ApiConstants.JOB_EDITOR_STEPS step) {
        Authentication auth = AuthenticationInfoService.getCurrentAuth();
        // The permission name comes from AuthenticationConstants.jobEditablePermissionMap, keyed
        // first by API job type and then by editor step, not from JOB_TYPE_STEP_MAPS.
        String editPermission = AuthenticationConstants.jobEditablePermissionMap.get(jobType).get(step);
        return auth.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList().contains(editPermission);
    }
}
