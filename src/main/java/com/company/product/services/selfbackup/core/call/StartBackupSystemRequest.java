package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Getter;

/**
 * Backs the product up to the repositories, encrypted with the password when one is given.
 */
@Getter
public class StartBackupSystemRequest extends AsyncSupportedRequest {
    private final List<BackupRepository> targets;
    private final @N Long passwordId;

    public StartBackupSystemRequest(List<BackupRepository> targets, @N Long passwordId) {
        this.targets = targets;
        this.passwordId = passwordId;
    }
}
