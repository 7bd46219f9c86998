package com.company.product.api.plugin.features.repository;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetFoldersResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

/**
 * Manages the backup repositories of a plugin: creates, opens and maintains them, reads and removes
 * their backup objects, and opens recovery sessions on their savepoints.
 */
public interface RepositoryService {
	RepositoryQueryResponse create(PluginBackupRepository br);

	RepositoryQueryResponse open(PluginBackupRepository br);

	RepositoryQueryResponse attach(PluginBackupRepository br);

	RepositoryResponse detach(PluginBackupRepository br);

	RepositoryQueryResponse getBasicStats(PluginBackupRepository br);

	RepositoryResponse destroy(PluginBackupRepository br);

	RepositoryResponse destroyBackup(PluginBackupRepository br, String backupUuid, SOURCE_TYPE type);

	RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest request, SOURCE_TYPE type);

	FlrSession createSession(CreateRestoreFromBackupSessionRequest request);

	VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request);

	OlrSession createOffice365Session(CreateRestoreFromBackupSessionRequest request) throws GenericException;

	NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

	FileLevelFlrSession createFileLevelFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

	RepositoryResponse startMaintenance(RepositoryMaintenanceRequest request);

	RepositoryResponse startBackupObjectMaintenance(BackupObjectMaintenanceRequest request);

	GetBackupObjectsResponse getBackupObjects(PluginBackupRepository br, boolean disableRpFootprint);

	GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableRpFootprint);

	/**
	 * Reads a backup object; the read can be stopped through the callback. A repository that
	 * answers at once reads it as is.
	 */
	default GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableRpFootprint,
			StopCheckCallback stopCheckCallback) {
		return getBackupObject(br, uuid, disableRpFootprint);
	}

	RepositoryResponse createSelfBackup(CreateSelfBackupRequest request);

	RepositoryResponse getSelfBackup(GetSelfBackupRequest request);

	RepositoryResponse lockSavepointObject(SetObjectLockRequest request);

	RepositoryResponse repairRepository(RepositoryRepairRequest request);

	RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request);

	RepositoryResponse revertRepositoryMetadata(PluginBackupRepository backupRepository);

	RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository backupRepository);

	RepositoryResponse updateSavepointMetadata(UpdateSavepointMetadataRequest request);

	RepositoryResponse releaseBackup(ReleaseBackupRequest releaseBackupRequest);

	RepositoryResponse createSubFolder(PluginBackupRepository br, String folderUuid);

	RepositoryResponse deleteSubFolder(PluginBackupRepository br, String folderUuid);

	GetFoldersResponse getSubFolders(PluginBackupRepository br);

	/**
	 * Reads a backup object after asking the repository to write what it has not written yet; the
	 * call can be stopped. A repository that keeps nothing unwritten reads the backup object as is.
	 */
	default GetBackupObjectResponse getBackupObjectResendingUnwritten(PluginBackupRepository br, String uuid,
			boolean disableRpFootprint, StopCheckCallback stopCheckCallback) {
		return getBackupObject(br, uuid, disableRpFootprint);
	}

}
