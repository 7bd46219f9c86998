package com.company.product.api.plugin.features.repository.call;

import java.io.File;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Downloads a self-backup recovery point from a repository to a file.
 */
@Getter
public class GetSelfBackupRequest extends AbstractRepositoryRequest {
	private final String backupUuid;
	private final String recoveryPointUuid;
	private final File targetFile;

	public GetSelfBackupRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
			StopCheckCallback stopCheckCallback, String backupUuid, String recoveryPointUuid, File targetFile) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.backupUuid = backupUuid;
		this.recoveryPointUuid = recoveryPointUuid;
		this.targetFile = targetFile;
	}
}
