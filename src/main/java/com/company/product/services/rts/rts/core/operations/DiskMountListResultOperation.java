package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;

import org.springframework.stereotype.Component;

/**
 * Hands back the disks that the prepare operation of a disk mount session found.
 */
@Component
public class DiskMountListResultOperation extends AbstractItemRecoveryOperation<DiskMountSessionContext, FlrSession> {

    /**
     * Null while the operation still runs; throws when the session or the operation is unknown or
     * the operation failed.
     */
    public PrepareDisksResponse run(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        final DiskMountSessionContext context = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", uuid);
        if (context == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
        }
        synchronized (context.getLOCK()) {
            final ItemRecoveryOperation operation = context.getOperations().get(operationId);
            if (operation == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.operation", operationId));
            }
            if (operation.isFailed()) {
                throw new RtsItemRecoveryServiceException(operation.getReason());
            }
            if (!operation.isSucceeded()) {
                return null;
            }
            final VirtualMountOpenResult result = (VirtualMountOpenResult) operation.getResult();
            return new PrepareDisksResponse().setObjects(result.getDisks());
        }
    }
}
