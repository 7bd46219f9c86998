package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class responsible of session closing logic.
 * 
 * @param <T>
 *            the session context type
 * @param <S>
 *            the backup session type
 *
 */
public class CommonSessionCloseService<T extends AbstractSessionContext<T, S>, S extends Session> extends CommonSessionService implements SessionCloseService<T, S> {

	@Override
	public void closeSession(final T sessionContext) {
		/*
		 * The lifecycle is read under the context lock and selects the close path.
		 */
		final boolean flr;
		synchronized (sessionContext.getLOCK()) {
			flr = sessionContext.isFlrParentLockLifecycle();
		}
		if (flr) {
			closeFlrSessionResources(sessionContext);
		} else {
			closeLegacySession(sessionContext);
		}
	}

	/**
	 * The legacy lifecycle close: releases the session resources, closes the OLR
	 * sessions and the backup session, then refreshes the repository.
	 */
	private void closeLegacySession(final T sessionContext) {
		/*
		 * Snapshot and clear under the context lock, then close the detached
		 * sessions.
		 */
		final S session;
		final Collection<OlrSessionInfo> olrSessions;
		synchronized (sessionContext.getLOCK()) {
			session = sessionContext.getSession();
			olrSessions = new ArrayList<>( sessionContext.getOlrSessions().values() );
			sessionContext.setSession( null );
			sessionContext.getOlrSessions().clear();
		}

		/*
		 * Release the resources before the native close calls.
		 */
		releaseSessionResources(sessionContext);

		for (final OlrSessionInfo sessionInfo : olrSessions) {
			alerter.l7info("services.flr.before.native.olr.close", sessionContext.getUuid(), sessionInfo.getPath());
			try {
				// A failing close is logged and does not stop the remaining closes or the refresh.
				sessionInfo.getSession().close();
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
		if (session != null) {
			alerter.l7info("services.flr.before.native.flr.close", sessionContext.getUuid());
			try {
				session.close();
			} catch (Throwable t) {
				alerter.error(t);
			}
		}

		// Runs even when there was no session to close.
		runRepositoryRefresh(sessionContext.getTargetType(), sessionContext.getTargetId());
	}
}
