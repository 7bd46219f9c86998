package com.company.product.services.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to account a backup object that the repository reported into the product database.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class AccountBackupObjectRequest extends AsyncSupportedRequest {
    private AbstractPluginBackupObject backup;
    private BackupRepository br;
}
