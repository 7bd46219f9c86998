package com.company.product.services.backup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to sum the backup storage that a tenant is allocated and uses.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class CollectTenantUsageBackupRepositoriesRequest extends AsyncSupportedRequest {
    private String tenantUuid;
    private boolean tenantEnabled;

    public CollectTenantUsageBackupRepositoriesRequest(String tenantUuid, boolean tenantEnabled) {
        this.tenantUuid = tenantUuid;
        this.tenantEnabled = tenantEnabled;
    }
}
