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
    private BigInteger allocatedBackupStorage;
    private BigInteger usedBackupStorage;

    public CollectTenantUsageBackupRepositoriesResponse(BigInteger allocatedBackupStorage, BigInteger usedBackupStorage) {
        this.allocatedBackupStorage = allocatedBackupStorage;
        this.usedBackupStorage = usedBackupStorage;
    }
}
