package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;

import org.springframework.stereotype.Component;

/**
 * Hands back the result of a file system listing of the recovery agent session of a virtual mount
 * session.
 */
@Component
public class ListFileSystemResultOperation extends AbstractItemRecoveryOperation<VirtualMountSessionContext, FlrSession> {

    /**
     * Null while the listing still runs; throws when the session or the operation is unknown or
     * the listing failed.
     */
    public FlrSessionListResult run(final String uuid, final String operationId) throws RtsItemRecoveryServiceException {
        final VirtualMountSessionContext context = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", uuid);
        if (context == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
        }
        synchronized (context.getLOCK()) {
            final ItemRecoveryOperation operation = context.getOperations().get(operationId);
            if (operation == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.operation", operationId));
            }
            if (operation.isFailed()) {
                throw new RtsItemRecoveryServiceException(operation.getReason() != null ? operation.getReason()
                        : Lang.get("services.flr.error.list.failed"));
            }
            return operation.isSucceeded() ? (FlrSessionListResult) operation.getResult() : null;
        }
    }
}
