package com.company.product.api.plugin.features.repository.model;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A backup object (the backups of one source item) as a plugin stores it in a repository, with its
 * savepoints. Each hypervisor's subclass holds its own savepoint type.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public abstract class AbstractPluginBackupObject {

	/**
	 * What the backup object backs up.
	 */
	public enum SOURCE_TYPE {
		VM_BACKUP, FILE_LEVEL, SELF_BACKUP, VCLOUD_VAPP, VCLOUD_VM,
		OUTLOOK, OUTLOOK_USER, OUTLOOK_OTHER, ONE_DRIVE, SHARE_POINT, SHARE_POINT_GROUP, SHARE_POINT_PERSONAL,
		O365_GROUP, O365_TEAMS
	}

	private String uuid;
	private String name;
	private SOURCE_TYPE sourceType;
	private DateTime lastUpdated;
	/** Bytes the backup object takes in the repository. */
	private Long consumedSize;
	private BackupEncryptionInfo encryptionInfo;
	/** True for a backup object that belongs to another one, such as a VM of a vApp. */
	private Boolean isChild = false;
	private List<String> childBackupObjectUuids = new ArrayList<>();
	private boolean ignoreUpdateRetentionTime;
	/** Items the last backup skipped; null when the plugin does not count them. */
	private Long skippedItemCount;

	/**
	 * The savepoints, oldest first.
	 */
	public abstract List<? extends AbstractPluginSavepoint> getSavepoints();
}
