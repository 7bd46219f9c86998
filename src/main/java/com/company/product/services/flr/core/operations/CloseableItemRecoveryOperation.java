package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

/**
 * A recovery operation that can close the session it runs in, through the session's close
 * operation.
 */
public interface CloseableItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    AbstractSessionCloseOperation<T, S> getSessionCloseOperation();
}
