package com.company.product.services.backup.core.call;

import java.math.BigInteger;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The backup storage allocated to and used by a tenant, in bytes.
 */
@Data
@Accessors(chain = true)
public class CollectTenantUsageBackupRepositoriesResponse {
    private Long allocatedBackupStorage;
    private Long usedBackupStorage;

    /**
     * The sums are computed as BigInteger; any byte count fits a long.
     */
    public CollectTenantUsageBackupRepositoriesResponse(BigInteger allocatedBackupStorage, BigInteger usedBackupStorage) {
        this.allocatedBackupStorage = allocatedBackupStorage == null ? null : allocatedBackupStorage.longValue();
        this.usedBackupStorage = usedBackupStorage == null ? null : usedBackupStorage.longValue();
    }
}
