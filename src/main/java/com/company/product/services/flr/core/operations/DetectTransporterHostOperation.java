package com.company.product.services.flr.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the transporter of the repository that holds a savepoint.
 */
@Component
public class DetectTransporterHostOperation {

    @Autowired
    private GenericResolver gr;

    /**
     * Null when the savepoint or its backup is unknown.
     */
    public TransporterHost run(Long savepointId) throws ItemRecoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Savepoint savepoint = gr.get(Savepoint.class, savepointId);
                    BackupObject bo = savepoint == null ? null : gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
                    BackupRepository br = bo == null ? null : bo.getRepository();
                    return (T) (br == null ? null : br.getTransporterHost());
                }
            });
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
