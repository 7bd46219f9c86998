package com.company.product.services.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * Closes the recovery session of a session context.
 *
 * @param <T> the session context type
 * @param <S> the backup session type
 */
public interface SessionCloseService<T extends AbstractSessionContext<T, S>, S extends Session> {

	void closeSession(T sessionContext);
}
