package com.company.product.api.plugin.features.virtualmount.call;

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
	private boolean flag;
	private Object value;

	public VirtualMountOpenRequest() {
	}

	public VirtualMountOpenRequest(ItemProgressListener progressListener, String requestId, List<String> selectedDisks, BackupEncryptionInfo backupEncryptionInfo) {
		this.progressListener = progressListener;
		this.requestId = requestId;
		this.selectedDisks = selectedDisks;
		this.backupEncryptionInfo = backupEncryptionInfo;
	}

	public VirtualMountOpenRequest(boolean flag, Object value, ItemProgressListener progressListener, String requestId, BackupEncryptionInfo backupEncryptionInfo) {
		this.flag = flag;
		this.value = value;
		this.progressListener = progressListener;
		this.requestId = requestId;
		this.backupEncryptionInfo = backupEncryptionInfo;
	}
}
