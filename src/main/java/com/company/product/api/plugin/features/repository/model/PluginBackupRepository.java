package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants.COMPRESSION;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DEVICE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.S3_STORAGE_CLASS;
import com.company.product.api.plugin.features.repository.RepositoryConstants.S3_VENDOR;
import com.company.product.api.plugin.features.repository.RepositoryConstants.TYPE;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A backup repository as a plugin sees it: where it is, how it is reached and how it stores data.
 */
@Getter
@Setter
@ToString(exclude = {"password", "encryptionPassword", "pinnedKey", "encryptionInfo", "progressListener"})
public class PluginBackupRepository implements PluginBackupDataStorage {
	private final Long id;
	private final String uuid;
	private final DATA_STORAGE_TYPE dataStorageType;
	private final TYPE type;
	private final String path;
	private String name;
	private final String username;
	private final String password;
	private final String advancedMountOptions;
	private final DEVICE_TYPE deviceType;
	private final TransporterHostInfo hostInfo;
	private final COMPRESSION compression;
	private final Boolean useDeduplication;
	private final Boolean encryption;
	private final String encryptionPassword;
	private final Boolean enforceExplicitFileSystemSync;
	private final boolean runUnderElevatedPrivileges;
	private final String msTenantId;
	private final Boolean backupImmutabilitySupport;
	private final boolean federatedRepositoryMember;
	private final boolean blockBlob;
	private final Integer s3UploadChunkSizeInMb;
	private final Integer s3DownloadChunkSizeInKb;
	private final Integer s3MinRetryDelayInSecond;
	private final boolean s3UseCaCertificate;
	private String pinnedKey;
	private Integer s3MaxRetryCount;
	private Integer s3CopyRangeSizeInMb;
	private Integer s3ReadParallelism;
	private Integer s3ReadChunkSizeInMb;
	private Integer s3ReadAheadSizeInMb;
	@Setter(lombok.AccessLevel.NONE)
	private S3_STORAGE_CLASS s3StorageClass;
	private S3_VENDOR s3Vendor;
	private BackupEncryptionInfo encryptionInfo;
	private boolean forceLockOverride;
	private ProgressListener progressListener;

	public PluginBackupRepository(Long id, String uuid, DATA_STORAGE_TYPE dataStorageType, TYPE type, String path, String name,
			String username, String password, String advancedMountOptions, DEVICE_TYPE deviceType, TransporterHostInfo hostInfo,
			COMPRESSION compression, Boolean useDeduplication, Boolean encryption, String encryptionPassword,
			Boolean enforceExplicitFileSystemSync, boolean runUnderElevatedPrivileges, String msTenantId,
			Boolean backupImmutabilitySupport, boolean federatedRepositoryMember, boolean blockBlob,
			Integer s3UploadChunkSizeInMb, Integer s3DownloadChunkSizeInKb, Integer s3MinRetryDelayInSecond,
			boolean s3UseCaCertificate) {
		this.id = id;
		this.uuid = uuid;
		this.dataStorageType = dataStorageType;
		this.type = type;
		this.path = path;
		this.name = name;
		this.username = username;
		this.password = password;
		this.advancedMountOptions = advancedMountOptions;
		this.deviceType = deviceType;
		this.hostInfo = hostInfo;
		this.compression = compression;
		this.useDeduplication = useDeduplication;
		this.encryption = encryption;
		this.encryptionPassword = encryptionPassword;
		this.enforceExplicitFileSystemSync = enforceExplicitFileSystemSync;
		this.runUnderElevatedPrivileges = runUnderElevatedPrivileges;
		this.msTenantId = msTenantId;
		this.backupImmutabilitySupport = backupImmutabilitySupport;
		this.federatedRepositoryMember = federatedRepositoryMember;
		this.blockBlob = blockBlob;
		this.s3UploadChunkSizeInMb = s3UploadChunkSizeInMb;
		this.s3DownloadChunkSizeInKb = s3DownloadChunkSizeInKb;
		this.s3MinRetryDelayInSecond = s3MinRetryDelayInSecond;
		this.s3UseCaCertificate = s3UseCaCertificate;
	}

	public void setStorageClass(S3_STORAGE_CLASS s3StorageClass) {
		this.s3StorageClass = s3StorageClass;
	}

	/**
	 * True for the object storages reached over the S3 protocol.
	 */
	public boolean isCloudStorage() {
		return type == TYPE.AMAZON_S3 || type == TYPE.WASABI || type == TYPE.BACKBLAZE || type == TYPE.S3_COMPATIBLE
				|| type == TYPE.QUOBJECT;
	}

	public boolean isCompressionEnabled() {
		return compression != null && compression != COMPRESSION.DISABLED;
	}
}
