package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The savepoint accounted by an account-savepoint request.
 */
@Data
@Accessors(chain = true)
public class AccountBackupObjectSavepointResponse {
    private Savepoint sp;
}
