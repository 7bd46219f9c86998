package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to stop the maintenance running on a repository. interrupted marks a stop that the maintenance is to resume from later.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class StopMaintenanceRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    /**
     * Null when the caller does not tell whether the maintenance was interrupted.
     */
    private Boolean interrupted;
    private Object reason;

    public StopMaintenanceRequest(BackupRepository br) {
        this.br = br;
    }
}
