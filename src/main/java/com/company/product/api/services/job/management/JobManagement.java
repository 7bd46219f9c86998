package com.company.product.api.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.IdListResponse;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticRequest;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticResponse;
import com.company.product.api.services.job.management.call.CanCloneJobResponse;
import com.company.product.api.services.job.management.call.CanMergeJobRequest;
import com.company.product.api.services.job.management.call.CanMergeJobResponse;
import com.company.product.api.services.job.management.call.MergeJobRequest;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationRequestDto;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationResponseDto;
import com.company.product.api.services.job.management.dto.CheckAllValidSavepointResponseDto;
import com.company.product.api.services.job.management.dto.CheckCorrectSavepointPasswordRequestDto;
import com.company.product.api.services.job.management.dto.CheckCorrectSavepointPasswordResponseDto;
import com.company.product.api.services.job.management.dto.CheckReplicationStateResponse;
import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.GetDependentJobsResponseDto;
import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.GetSavepointListResponse;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobLastRunRetentionSettingsInfo;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.MergeJobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.MigrateJobSchedulesRequestDto;
import com.company.product.api.services.job.management.dto.MigrateJobSchedulesResponseDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.RemoveJobResponseDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobPriorityDto;
import com.company.product.api.services.job.management.dto.SaveJobRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SourceRequestDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.api.services.job.management.dto.VerifyEncryptionSettingResponseDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;
import java.util.Map;

/**
 * Remote API of jobs: creation, editing, running, removal and their recovery points.
 */
public interface JobManagement {

    IdListResponse getJobId(String name) throws JobManagementException;

    <T extends JobDto> T getJob(Long id) throws JobManagementException;

    ListResponse<JobDto> getJobs(Long[] idList) throws JobManagementException;

    boolean hasAnyImmutableBackup(Long[] jobIdList) throws JobManagementException;

    boolean checkReplicaPowerOn(String replicaVid);

    boolean checkReplicaInaccessible(String replicaVid);

    ListResponse<MergeJobDto> getListJobs(ListRequest request) throws JobManagementException;

    ListResponse<ScheduleDto> getEffectiveSchedules(Long excludeJobId, Long[] idList) throws JobManagementException;

    <T extends JobDto> T getJobForEditing(Long id, String lockUuid) throws JobManagementException;

    String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobManagementException;

    void dropExclusiveLock(String uuid, ApiConstants.JOB_TYPE jobType) throws JobManagementException;

    boolean checkSchedulesConflictsWithSelfBackup(ApiConstants.JOB_TYPE jobType, ScheduleDto[] dtos) throws JobManagementException;

    SaveJobResponseDto saveJob(SaveJobRequestDto requestDto) throws JobManagementException;

    ChangeBulkJobsDestinationResponseDto changeBulkJobsDestination(ChangeBulkJobsDestinationRequestDto request) throws JobManagementException;

    void saveJobSchedules(SaveJobSchedulesDto dto) throws JobManagementException;

    MigrateJobSchedulesResponseDto migrateJobSchedules(MigrateJobSchedulesRequestDto dto) throws JobManagementException;

    void saveJobRetentionPolicy(SaveJobRetentionPolicyDto dto) throws JobManagementException;

    GetDependentJobsResponseDto getDependentJobs(Long jobId, String[] vidList) throws JobManagementException;

    OperationCheckResponseDto canRemove(Long jobId) throws JobManagementException;

    OperationCheckResponseDto isUsedInJobsAsTarget(String itemVid, ApiConstants.JOB_TYPE jobType) throws JobManagementException;

    RemoveJobResponseDto remove(Long id, boolean keepPhysicalItems) throws JobManagementException;

    void rename(Long id, String newName) throws JobManagementException;

    void enable(Long[] idList, boolean doEnable) throws JobManagementException;

    void moveToGroup(Long id, Long groupId) throws JobManagementException;

    void run(RunRequestDto request) throws JobManagementException;

    CheckReplicationStateResponse checkReplicationState(RunRequestDto request) throws JobManagementException;

    CheckReplicationStateResponse checkReplicationStateJob(JobDto jobDto, String[] sourceVids) throws JobManagementException;

    void resetReplicationState(CheckReplicationStateResponse request, boolean isPowerOnSourceVm) throws JobManagementException;

    void stop(StopRequestDto request) throws JobManagementException;

    void postMessage(PostMessageRequestDto request) throws JobManagementException;

    List<SavepointDto> getSavepoints(String vid, Integer limit) throws JobManagementException;

    GetSavepointListResponse getSavepointList(GetSavepointListRequest request) throws JobManagementException;

    RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(TransporterHostDto transporterHostDto, String replicaVid, Long startTime, Long endTime, int startCount, int itemCount) throws JobManagementException;

    TransporterHostDto detectJournalServiceHost(String replicaVid) throws JobManagementException;

    long getJobIdByJobUuid(String uuid) throws JobManagementException;

    int getSavepointCount(String vid) throws JobManagementException;

    Map<String, SavepointMetadataDto> getSavepointMetadata(List<String> vidList) throws JobManagementException;

    String getDefaultCredentialForJobObject(String sourceVid) throws JobManagementException;

    boolean canDeleteReplicas(String[] vidList) throws JobManagementException;

    boolean canDeleteRealtimeReplicas(String[] vidList) throws JobManagementException;

    void deleteReplicas(String[] vidList) throws JobManagementException;

    void deleteRealtimeReplicas(String[] vidList) throws JobManagementException;

    List<Long> collectJobsByTargetVidList(String[] targetVidList, ApiConstants.JOB_TYPE filterJobType) throws JobManagementException;

    List<JobObjectDto> collectJobObjectsByTargetVidList(String[] targetVidList, ApiConstants.JOB_TYPE filterJobType) throws JobManagementException;

    void removeSiteRecoveryAction(Long id, boolean keepPhysicalItems) throws JobManagementException;

    void changeSiteRecoveryActionPosition(Long id, Integer newPosition) throws JobManagementException;

    String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto, ApiConstants.HvType hvType, ApiConstants.JOB_TYPE jobType, SiteRecoveryActionDto.TYPE actionType) throws JobManagementException;

    CanCloneJobResponse canCloneJob(Long id) throws JobManagementException;

    long cloneJob(Long id, String jobName) throws JobManagementException;

    boolean isDataConsistencyCheckRequired() throws JobManagementException;

    CanMergeJobResponse canMergeJob(CanMergeJobRequest request) throws JobManagementException;

    MergeJobResponseDto mergeJob(MergeJobRequest request) throws JobManagementException;

    void runDataConsistencyCheck(boolean automatic) throws JobManagementException;

    EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Long id) throws JobManagementException;

    void startExpiredJobHistoryCleanup() throws JobManagementException;

    JobStatisticResponse getJobGroupSummaryStatistic(JobStatisticRequest request) throws JobManagementException;

    void saveJobPriority(SaveJobPriorityDto dto) throws JobManagementException;

    OperationCheckResponseDto canRemoveSchedule(Long jobId, Long scheduleId) throws JobManagementException;

    CheckCorrectSavepointPasswordResponseDto checkCorrectSavepointPassword(CheckCorrectSavepointPasswordRequestDto request) throws JobManagementException;

    VerifyEncryptionSettingResponseDto verifyEncryptionSetting(Long[] spIds) throws JobManagementException;

    CheckAllValidSavepointResponseDto checkAllValidSavepoint(SourceRequestDto sourceDto) throws JobManagementException;

    JobLastRunRetentionSettingsInfo getJobLastRunRetentionSettingsInfo(Long id) throws JobManagementException;
}
