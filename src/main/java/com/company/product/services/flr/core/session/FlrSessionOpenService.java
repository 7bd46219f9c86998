package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Opens the file level recovery sessions of the plugin on VM backups.
 * <p>
 * Disks are named "d0", "d1"... in the order of the open result, unless the plugin names them, and
 * the partitions of a disk "p1", "p2"...; a partition is addressed as "disk/partition".
 */
@Service
public class FlrSessionOpenService extends AbstractSessionOpenService<FlrSessionContext, FlrSession, FlrOpenRequest, FlrOpenResult> {

	private static final String DISK_NAME_PREFIX = "d";
	private static final String PARTITION_NAME_PREFIX = "p";

	@Override
	protected FlrSession createPluginRepositoryServiceSession(final CreateRestoreFromBackupSessionRequest createSessionRequest)
			throws GenericException, PluginServiceException {
		return getPluginRepositoryService().createSession(createSessionRequest);
	}

	@Override
	protected FlrOpenRequest newOpenRequest(final Boolean considerAppScan, final FlrConstants.APP_TYPE applicationType,
			final int operationTimeoutSeconds, final ItemProgressListener progressListener, final List<String> originalDriveUuids,
			final BackupEncryptionInfo encryptionInfo) {
		return new FlrOpenRequest()
				.setListener(progressListener)
				.setConsiderAppScan(considerAppScan)
				.setApplicationType(applicationType)
				.setPaths(originalDriveUuids == null ? new ArrayList<String>() : new ArrayList<>(originalDriveUuids));
	}

	@Override
	protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(final FlrOpenResult openResult) {
		final Map<String, String> partitionNames = new HashMap<>();
		final Map<String, String> diskNames = new HashMap<>();
		final Map<String, String> diskPartNameToPartUuid = new HashMap<>();
		final Map<String, String> mountPathToDiskPartName = new HashMap<>();
		final Map<String, String> volumePathToDiskPartName = new HashMap<>();
		final Map<String, String> volumePathToPatchedVolumePath = new HashMap<>();
		final Map<String, String> deviceToDiskPartName = new HashMap<>();

		final FlrDisk[] disks = openResult == null ? null : openResult.getDisks();
		if (disks != null) {
			for (int diskIndex = 0; diskIndex < disks.length; diskIndex++) {
				final FlrDisk disk = disks[diskIndex];
				if (disk == null) {
					continue;
				}
				final String diskName = disk.getName() != null && !disk.getName().isEmpty() ? disk.getName() : DISK_NAME_PREFIX + diskIndex;
				putIfKeyed(diskNames, disk.getUuid(), diskName);
				final FlrPartition[] partitions = disk.getPartitions();
				if (partitions == null) {
					continue;
				}
				for (int partitionIndex = 0; partitionIndex < partitions.length; partitionIndex++) {
					final FlrPartition partition = partitions[partitionIndex];
					if (partition == null) {
						continue;
					}
					final String partitionName = PARTITION_NAME_PREFIX + (partitionIndex + 1);
					final String diskPartName = "/" + diskName + "/" + partitionName;
					putIfKeyed(partitionNames, partition.getUuid(), partitionName);
					putIfKeyed(diskPartNameToPartUuid, diskName + partitionName, partition.getUuid());
					putIfKeyed(mountPathToDiskPartName, partition.getMountPath(), diskPartName);
					putIfKeyed(volumePathToDiskPartName, partition.getVolumePath(), diskPartName);
					putIfKeyed(volumePathToPatchedVolumePath, partition.getVolumePath(), partition.getPatchedVolumePath());
					putIfKeyed(deviceToDiskPartName, partition.getDevicePath(), diskPartName);
				}
			}
		}
		return new FilesystemObjectNameResolverImpl(partitionNames, diskNames, diskPartNameToPartUuid, mountPathToDiskPartName,
				volumePathToDiskPartName, volumePathToPatchedVolumePath, deviceToDiskPartName);
	}

	/**
	 * 1 when the open result holds at least one disk, -1 when it holds none.
	 */
	@Override
	protected int getOpenResultFoundFlag(final FlrOpenResult openResult) {
		return openResult != null && openResult.getDisks() != null && openResult.getDisks().length > 0 ? 1 : -1;
	}

	private static void putIfKeyed(final Map<String, String> map, final String key, final String value) {
		// the first partition seen for a key wins
		if (key != null && value != null && !key.isEmpty()) {
			map.putIfAbsent(key, value);
		}
	}
}
