package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Hands back the result of a list operation of a file level recovery session.
 */
@Component
public class FlrCollectListResultOperation extends AbstractItemRecoveryOperation<FlrSessionContext, FlrSession> {

    /**
     * Waits while the listing runs on the task executor; throws when the session or the operation is
     * unknown, the session stops being active or the operation failed.
     */
    public FlrSessionListResult run(String uuid, String operationId) throws ItemRecoveryServiceException {
        FlrSessionContext context = (FlrSessionContext) ephemeralDataService.getAndProlong(FlrConstants.SOURCE_ITEM_RECOVERY_SERVICE, uuid);
        if (context == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
        }
        ItemRecoveryOperation operation;
        synchronized (context.getLOCK()) {
            operation = context.getOperations().get(operationId);
        }
        if (operation == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.operation", operationId));
        }
        while (operation.isStarted()) {
            assertActive(context);
            Utils.sleepPeacefully(100);
        }
        synchronized (context.getLOCK()) {
            if (operation.isFailed()) {
                throw new ItemRecoveryServiceException(operation.getReason() != null ? operation.getReason()
                        : Lang.get("services.flr.error.list.failed"));
            }
            return (FlrSessionListResult) operation.getResult();
        }
    }
}
