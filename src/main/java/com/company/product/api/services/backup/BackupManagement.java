package com.company.product.api.services.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.CheckBackupObjectResponseDto;
import com.company.product.api.services.backup.dto.CollectBackupObjectRemoveListRequestDto;
import com.company.product.api.services.backup.dto.CollectRemoveListResponseDto;
import com.company.product.api.services.backup.dto.CollectRepoMaintenanceInfoRequestDto;
import com.company.product.api.services.backup.dto.CollectSavepointRemoveListRequestDto;
import com.company.product.api.services.backup.dto.ProvidePasswordRequestDto;
import com.company.product.api.services.backup.dto.RansomwareScanLogDto;
import com.company.product.api.services.backup.dto.RansomwareScanLogPageDto;
import com.company.product.api.services.backup.dto.RecalculateSavepointsRetentionRequestDto;
import com.company.product.api.services.backup.dto.RemoveBackupObjectSavepointsRequestDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.backup.dto.SavepointRetentionResultDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavePointRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavepointsRetentionRequestDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remote API of backup repositories, backups and their recovery points.
 */
public interface BackupManagement {

    ListResponse<BackupRepositoryDto> getBackupRepositories(ListRequest request) throws BackupManagementException;

    BackupRepositoryDto getBackupRepository(Long id) throws BackupManagementException;

    void updateLastViewed(Long id) throws BackupManagementException;

    ListResponse<BackupObjectDto> getBackupObjects(ListRequest request) throws BackupManagementException;

    BackupObjectDto getBackupObject(Long id) throws BackupManagementException;

    OperationCheckResponseDto canStart(Long id, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException;

    OperationCheckResponseDto canStartMultiple(Long[] idList, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException;

    void remove(Long id, Boolean destroy) throws BackupManagementException;

    void detach(Long id) throws BackupManagementException;

    void attach(Long id) throws BackupManagementException;

    void takeOverLock(Long id, Long transporterId) throws BackupManagementException;

    void startMaintenance(StartMaintenanceRequestDto requestDto) throws BackupManagementException;

    void stopMaintenance(Long id) throws BackupManagementException;

    OperationCheckResponseDto canStartBackupObjectVerification(Long id) throws BackupManagementException;

    void startBackupObjectVerification(Long id) throws BackupManagementException;

    void stopBackupObjectVerification(Long id) throws BackupManagementException;

    Long open(BackupRepositoryDto instance) throws BackupManagementException;

    Long create(BackupRepositoryDto instance) throws BackupManagementException;

    Long update(BackupRepositoryDto instance) throws BackupManagementException;

    void repair(RepairRepositoryRequestDto request) throws BackupManagementException;

    void rollback(Long id) throws BackupManagementException;

    void refresh(Long id) throws BackupManagementException;

    void refreshAll() throws BackupManagementException;

    CheckBackupObjectResponseDto canRemoveBackupObject(Long id) throws BackupManagementException;

    void removeBackupObject(Long id) throws BackupManagementException;

    void removeBackupObjects(Long[] idList) throws BackupManagementException;

    CheckBackupObjectResponseDto canRemoveBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException;

    void removeBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException;

    void updateSavepointInfo(UpdateSavePointRequestDto request) throws BackupManagementException;

    SavepointRetentionResultDto updateSavepointsRetention(UpdateSavepointsRetentionRequestDto request) throws BackupManagementException;

    SavepointRetentionResultDto recalculateSavepointsRetention(RecalculateSavepointsRetentionRequestDto request) throws BackupManagementException;

    void removeBackupObjectSavepoints(RemoveBackupObjectSavepointsRequestDto request) throws BackupManagementException;

    CollectRemoveListResponseDto collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequestDto request) throws BackupManagementException;

    CollectRemoveListResponseDto collectSavepointRemoveList(CollectSavepointRemoveListRequestDto request) throws BackupManagementException;

    RepositoryMaintenanceInfoDto collectRepoMaintenanceInfo(CollectRepoMaintenanceInfoRequestDto request) throws BackupManagementException;

    void repairSpaceReclaim(RepairSpaceReclaimRequestDto request) throws BackupManagementException;

    ListResponse<SavepointDto> listSavepoints(ListRequest request) throws BackupManagementException;

    List<SavepointDto> getSavepoints(String boVid) throws BackupManagementException;

    List<SavepointDto> providePasswordEncryptedSavepoint(ProvidePasswordRequestDto request) throws BackupManagementException;

    ListResponse<RansomwareScanLogDto> listRansomwareScanLogs(ListRequest request) throws BackupManagementException;

    void markRansomwareScanStatusAsClean(Long savepointId, String reason) throws BackupManagementException;

    RansomwareScanLogPageDto getRansomwareScanLog(String scanLogId, int page, int pageSize) throws BackupManagementException;

    String getRansomwareScanLogIdBySavepoint(Long savepointId) throws BackupManagementException;

    OperationCheckResponseDto getAffectedJobs(List<String> repositoryVidList) throws BackupManagementException;

    Long createFederatedRepository(BackupRepositoryDto instance) throws BackupManagementException;

    void lockFederatedRepositoryMember(Long id, boolean locked) throws BackupManagementException;

    void migrateFederatedRepositoryMember(Long id, Long backupObjectId) throws BackupManagementException;
}
