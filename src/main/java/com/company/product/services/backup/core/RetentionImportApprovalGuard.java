package com.company.product.services.backup.core;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.ImportApprovalPendingException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps retention changes away from the savepoints of repositories whose import still awaits
 * approval.
 */
@Component
public class RetentionImportApprovalGuard {

    @Autowired
    private GenericResolver gr;

    /**
     * Throws when any of the savepoints lies in a repository whose import approval is pending.
     * Unknown ids pass; they are reported by the retention run itself.
     */
    public void assertImportApproved(List<Long> savepointIds) throws BackupServiceException {
        if (savepointIds == null || savepointIds.isEmpty()) {
            return;
        }
        final String pendingRepository;
        try {
            pendingRepository = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    for (Long id : savepointIds) {
                        Savepoint sp = gr.get(Savepoint.class, id);
                        BackupObject bo = sp == null ? null : gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
                        BackupRepository br = bo == null ? null : bo.getRepository();
                        if (br != null && br.isImportApprovalPending()) {
                            return (T) br.getName();
                        }
                    }
                    return null;
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
        if (pendingRepository != null) {
            throw new ImportApprovalPendingException(Lang.get("services.backup.repo.import.approval.pending", pendingRepository));
        }
    }
}
