package com.company.product.services.flr.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.model.Savepoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the VM that a savepoint was taken from, through the recovery integration of the
 * savepoint's hypervisor.
 */
@Component
public class DetectSourceVmOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Null when the savepoint is unknown or its hypervisor has no recovery integration.
     */
    public VirtualMachine run(Long savepointId) throws ItemRecoveryServiceException {
        try {
            Savepoint savepoint = gr.get(Savepoint.class, savepointId);
            BackupObject bo = savepoint == null ? null : gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            if (bo == null) {
                return null;
            }
            HypervisorRecoveryIntegration integration = integrationLocatorService.get(HypervisorRecoveryIntegration.class, bo.getHvType());
            return integration == null ? null : integration.detectSourceVm(savepoint);
        } catch (ItemRecoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
