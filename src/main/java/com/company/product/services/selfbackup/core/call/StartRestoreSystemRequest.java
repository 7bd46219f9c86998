package com.company.product.services.selfbackup.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Getter;

/**
 * Restores the product from the self-backup recovery point, decrypted with the password when it
 * is encrypted. The password is given as typed, since the credentials of the product may be gone
 * when it is restored.
 */
@Getter
public class StartRestoreSystemRequest extends AsyncSupportedRequest {
    private final Savepoint savepoint;
    private final @N String password;

    public StartRestoreSystemRequest(Savepoint savepoint, @N String password) {
        this.savepoint = savepoint;
        this.password = password;
    }

    @Override
    public String toString() {
        return "StartRestoreSystemRequest{savepoint=" + (savepoint == null ? null : savepoint.getId())
                + ", password=" + (password == null ? "<none>" : "***") + "}";
    }
}
