package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to start the verification of a backup object.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class StartBackupObjectVerificationRequest extends AsyncSupportedRequest {
    private BackupObject bo;
}
