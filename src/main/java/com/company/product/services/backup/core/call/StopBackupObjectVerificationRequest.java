package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to stop a running backup object verification.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class StopBackupObjectVerificationRequest extends AsyncSupportedRequest {
    private BackupObject bo;

    public StopBackupObjectVerificationRequest(BackupObject bo) {
        this.bo = bo;
    }
}
