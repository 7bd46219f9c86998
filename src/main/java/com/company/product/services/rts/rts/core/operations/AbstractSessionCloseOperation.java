package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;

/**
 * Abstract base class for session close operations.
 *
 * @param <T> the session context type
 * @param <S> the session type
 */
public abstract class AbstractSessionCloseOperation<T extends AbstractSessionContext<T, S>, S extends Session>
		extends AbstractItemRecoveryOperation<T, S> {

	/**
	 * Closes the session held by the request; an asynchronous request queues the close.
	 *
	 * @param request the session context to close, with the account and force flag to close it with
	 * @throws ItemRecoveryServiceException when the close fails
	 */
	public abstract void run(CloseContextRequest<T> request) throws ItemRecoveryServiceException;
}
