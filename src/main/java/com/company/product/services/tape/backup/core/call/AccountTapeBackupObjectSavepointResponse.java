package com.company.product.services.tape.backup.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

/**
 * The savepoint recorded for a tape backup.
 */
public class AccountTapeBackupObjectSavepointResponse {

    private final Savepoint savepoint;

    public AccountTapeBackupObjectSavepointResponse(Savepoint savepoint) {
        this.savepoint = savepoint;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }
}
