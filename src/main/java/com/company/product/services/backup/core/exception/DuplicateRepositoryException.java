package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;

/**
 * Thrown when a backup repository is in the same location as an existing one; carries that repository.
 */
public class DuplicateRepositoryException extends BackupServiceException {
    private final BackupRepository existingRepository;
    private boolean existingImportApprovalPending;

    public DuplicateRepositoryException(BackupRepository existingRepository) {
        super(Lang.get("services.br.path.already.exists", existingRepository.getName()));
        this.existingRepository = existingRepository;
    }

    public BackupRepository getExistingRepository() {
        return existingRepository;
    }

    public boolean isExistingImportApprovalPending() {
        return existingImportApprovalPending;
    }

    public DuplicateRepositoryException setExistingImportApprovalPending(boolean existingImportApprovalPending) {
        this.existingImportApprovalPending = existingImportApprovalPending;
        return this;
    }
}
