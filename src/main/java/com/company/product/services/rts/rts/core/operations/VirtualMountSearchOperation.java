package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Searches, in the background, the application data last listed in a virtual mount session, with
 * the searcher that listing left on the session. The found items come back through the list
 * result of the returned operation.
 */
@Component
public class VirtualMountSearchOperation extends AbstractItemRecoveryOperation<VirtualMountSessionContext, FlrSession> {

    public String run(final String uuid, final String path, final TypedDataFilter filter) throws RtsItemRecoveryServiceException {
        final VirtualMountSessionContext context = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", uuid);
        if (context == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
        }
        final VirtualMountContextSearcher searcher = context.getVirtualMountContextSearcher();
        if (searcher == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.search.not.available", uuid));
        }
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        synchronized (context.getLOCK()) {
            context.getOperations().put(operation.getId(), operation);
        }
        alerter.l7info("services.rts.before.search", context.getUuid(), operation.getId(), path);
        taskExecutorService.queue(Lang.get("services.rts.search.task"), BasicAccountInfo.create(), factory -> {
            try {
                synchronized (context.getLOCK()) {
                    operation.setStarted();
                }
                final FlrSessionListResult result = searcher.search(context, path, filter);
                synchronized (context.getLOCK()) {
                    operation.setResult(result).setFound(result.getTotal()).setSucceeded();
                }
            } catch (final Throwable t) {
                alerter.error(t);
                reportOperationFailure(operation, context, Utils.getDescription(t));
            }
        });
        return operation.getId();
    }
}
