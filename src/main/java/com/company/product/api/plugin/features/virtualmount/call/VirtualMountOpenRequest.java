package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import java.util.List;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountOpenRequest extends RecoveryRequest {
	private boolean parallelIscsiCommands;
	private ItemProgressListener progressListener;
	private String requestId;
	private List<String> selectedDisks;
	private BackupEncryptionInfo backupEncryptionInfo;
	private boolean mount;
	/** Whether the mount scans the disks for the database files of the application type. */
	private Boolean considerAppScan;
	private FlrConstants.APP_TYPE applicationType;

	public VirtualMountOpenRequest() {
	}

	public VirtualMountOpenRequest(ItemProgressListener progressListener, String requestId, List<String> selectedDisks, BackupEncryptionInfo backupEncryptionInfo) {
		this.mount = true;
		this.progressListener = progressListener;
		this.requestId = requestId;
		this.selectedDisks = selectedDisks;
		this.backupEncryptionInfo = backupEncryptionInfo;
	}

	/**
	 * A request that either mounts the disks or only prepares them (lists them without mounting);
	 * selectedDisks null means all disks.
	 */
	public VirtualMountOpenRequest(boolean mount, List<String> selectedDisks, ItemProgressListener progressListener, String requestId, BackupEncryptionInfo backupEncryptionInfo) {
		this.mount = mount;
		this.selectedDisks = selectedDisks;
		this.progressListener = progressListener;
		this.requestId = requestId;
		this.backupEncryptionInfo = backupEncryptionInfo;
	}
}
