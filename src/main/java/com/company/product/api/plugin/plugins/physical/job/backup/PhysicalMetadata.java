package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.plugin.plugins.physical.common.Constants.ARCH;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata.DiskMetadata;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMetadata {
	private List<DiskMetadata> diskMetadataList;
	private ARCH cpuArchitecture;
	private FileSystemStructureState fileSystemStructureState;
	private DateTime expired;
	private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
	private Boolean useJobRetention;
	private DateTime copied;
	private String jobScheduleName;
	private String migratedByFederatedRepositoryUuid;
	private Integer coreCountPerSocket;
	private List<RansomwareScanLog> ransomwareScanLogList;
	private String jobName;
	private String jobUuid;
	private BackupEncryptionInfo backupEncryptionInfo;
	private PluginConstants.S3_STORAGE_CLASS s3StorageClass;

	/**
	 * A disk of the backed up machine: its name, the controller it hangs on and whether the
	 * machine boots from it.
	 */
	@Getter
	@Setter
	@Accessors(chain = true)
	public static class DiskMetadata {
		private String name;
		private String controllerType;
		private Boolean isBoot;
	}
}
