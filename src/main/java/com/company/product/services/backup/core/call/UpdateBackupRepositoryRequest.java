package com.company.product.services.backup.core.call;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to change an existing backup repository.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class UpdateBackupRepositoryRequest extends CreateBackupRepositoryRequest {
    private Long id;
}
