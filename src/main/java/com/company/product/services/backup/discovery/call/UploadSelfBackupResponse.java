package com.company.product.services.backup.discovery.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The result of a self-backup upload and the backup object the repository made of it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadSelfBackupResponse extends RepositoryCallResponse {
    private AbstractPluginBackupObject backupObject;

    public UploadSelfBackupResponse(REPOSITORY_RESULT result, boolean canRetry) {
        super(result, canRetry);
    }
}
