package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

/**
 * A recovery operation that can close the session it runs in, through the session's close
 * operation.
 */
public interface CloseableItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    AbstractSessionCloseOperation<T, S> getSessionCloseOperation();

    /**
     * Closes the session at once, as the current account.
     */
    default void closeSession(T context, boolean force) {
        closeSession(context, BasicAccountInfo.create(), force, false);
    }

    /**
     * Closes the session as the given account; an asynchronous close is queued and returns at
     * once. A failed close surfaces as an unchecked exception.
     */
    default void closeSession(T context, BasicAccountInfo accountInfo, boolean force, boolean async) {
        CloseContextRequest<T> request = new CloseContextRequest<>();
        request.setExplicitContext(context)
                .setAccountInfo(accountInfo)
                .setForce(force)
                .setSessionUuid(context.getUuid());
        request.setAsync(async);
        try {
            getSessionCloseOperation().run(request);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the session if a close was asked for while an operation ran in it. Called once the
     * operation is over, so the close is forced; it runs asynchronously as the given account. Does
     * nothing otherwise.
     */
    default void closeIfPending(T context, BasicAccountInfo accountInfo) {
        boolean pending;
        synchronized (context.getLOCK()) {
            pending = context.isClosePending();
            if (pending) {
                context.setClosePending(false);
            }
        }
        if (pending) {
            closeSession(context, accountInfo, true, true);
        }
    }
}
