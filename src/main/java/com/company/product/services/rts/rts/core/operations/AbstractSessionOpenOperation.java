/*
 * Opens an item-recovery session in the background and returns its identifiers at once. run builds
 * a fresh context with a random UUID in the INITIAL state and registers one ItemRecoveryOperation
 * on it for progress. It stores the context in the ephemeral store under "ITEM_RECOVERY_SERVICE"
 * with a callback that keeps it alive while a prolongable operation runs and closes it once
 * removed. Only then does it queue the actual open on the task executor. Subclasses supply the
 * context type through newSessionOpenContext, and closing goes through the inherited closeSession.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.FlrSessionOpenedEvent;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.events.CommonRecoveryFailedEvent;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.UUID;

/**
 * Abstract base class for session open operations.
 *
 * @param <T> the session context type
 * @param <S> the session type
 */
public abstract class AbstractSessionOpenOperation<T extends AbstractSessionContext<T, S>, S extends Session>
		extends AbstractItemRecoveryOperation<T, S> implements CloseableItemRecoveryOperation<T, S> {

	/**
	 * Service used by the one-argument run; it stays null until setSessionOpenService is called.
	 */
	private SessionOpenService<T, S> sessionOpenService;

	/**
	 * Creates a new session open context.
	 *
	 * @return a new context instance
	 */
	protected abstract T newSessionOpenContext();

	/**
	 * Sets the service implementation.
	 *
	 * @param sessionOpenService service implementation
	 */
	protected void setSessionOpenService(SessionOpenService<T, S> sessionOpenService) {
		this.sessionOpenService = sessionOpenService;
	}

	/**
	 * Runs the job.
	 *
	 * @param request whatever is being opened
	 * @param sessionOpenService service used to open the session
	 * @return response carrying the session uuid and the operation id
	 * @throws ItemRecoveryServiceException
	 */
	public OpenResponse run(final OpenRequest request, SessionOpenService<T, S> sessionOpenService) throws ItemRecoveryServiceException {
		// The random UUID is both the session id returned to the caller and the key of the
		// ephemeral store entry.
		final String sessionUuid = UUID.randomUUID().toString();
		final T sessionContext = newSessionOpenContext()
				.setUuid(sessionUuid)
				.setUserSessionId(request.getUserSessionId())
				.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
				.setTargetType(request.getType())
				.setHvType(request.getHvType())
				.setTargetId(request.getId())
				.setOlrSupport(request.getOlrSupport())
				.setAppScan(request.getAppScan())
				.setApplicationType(request.getApplicationType())
				.setProxyTransporterVid(request.getProxyTransporterVid());

		// The same value 10 is hard-coded in the timeout log message of closeSessionOnTimeout, so
		// the two must be changed together.
		int timeout = 10;
		alerter.l7info("services.flr.creating.session", new Object[]{sessionUuid, timeout, request.toString()});
		setupSavepointInfo(request.getSpId(), request.getSavepointEncryptionPasswordId(), sessionContext);

		final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
		// The operation is registered before the context is stored or the task is queued, so its
		// id in the response is already resolvable from the context.
		sessionContext.getOperations().put(operation.getId(), operation);


		// Captured on the calling thread so the queued task runs under the caller's account.
		final BasicAccountInfo accountInfo = BasicAccountInfo.create();

		ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, sessionContext, timeout, new EphemeralCallback() {
			@Override
			public boolean shouldProlong(final Object object) {
				// Locked on the context's own lock so the check does not race with the open task
				// updating operation state.
				synchronized (sessionContext.getLOCK()) {
					return sessionContext.isProlongableOperationInProgress();
				}
			}

			@Override
			public void onAfterRemove(final Object object) {
				// The unchecked cast relies on only this context ever being stored under this
				// uuid.
				closeSessionOnTimeout((T) object);
			}
		});

		// Queued rather than run inline, so run returns before the session is opened and open
		// failures never reach the caller.
		taskExecutorService.queue(Lang.get("services.flr.open.task"), accountInfo, factory -> {
				try {
					// Every progress report overwrites both the progress and the found count on
					// the operation the client polls.
					final ItemProgressListener progressListener = (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound);
					sessionOpenService.openSession(sessionContext, operation, progressListener, request.getAppScan(), request.getApplicationType(), request.getOriginalDriveUuids());
				} catch (Throwable t1) {
					// The context uuid is passed twice, and the message comes from the root cause
					// rather than from any wrapping exception.
					final BasicEvent event = new CommonRecoveryFailedEvent(sessionContext.getUuid(), sessionContext.getUuid(), Utils.getRootCause(t1).getMessage(), request.getOriginalRecoveryActivityId());
					alerter.event(PlatformEventConstants.SEVERITY.ERROR, EventConstants.SOURCE.RTS, event);
					alerter.error(t1);
				}
		});
		// Published once the open is queued, not once it has completed.
		alerter.eventInfo(EventConstants.SOURCE.FLR, new FlrSessionOpenedEvent(request.getUserSessionId(), sessionUuid));

		return new OpenResponse(sessionUuid, operation.getId());
	}

	/**
	 * Runs the job.
	 *
	 * @param request whatever is being opened
	 * @return response carrying the session uuid and the operation id
	 * @throws ItemRecoveryServiceException
	 */
	public OpenResponse run(final OpenRequest request) throws ItemRecoveryServiceException {
		// The field must have been set through setSessionOpenService first, or the queued task
		// receives null.
		return this.run(request, this.sessionOpenService);
	}

	/**
	 * Closes all stored sessions whose context matches this operation's context type.
	 */
	public void closeAllSessions() {
		// A throwaway context is created only to learn the concrete class, so sessions of other
		// subclasses sharing the store key are skipped.
		Class<?> contextType = newSessionOpenContext().getClass();
		List<T> lst = ephemeralDataService.getAll("ITEM_RECOVERY_SERVICE");
		for (T o : lst) {
			if (!contextType.isInstance(o)) {
				continue;
			}
			String uuid = o.getUuid();
			alerter.l7info("services.flr.session.force.close", new Object[]{uuid});
			closeSession(o, false);
		}
	}

	private void closeSessionOnTimeout(T context) {
		// Non-forced close, the same as an explicit close, for a session whose store entry
		// expired.
		alerter.l7info("services.flr.session.timeout", new Object[]{context.getUuid(), 10});
		closeSession(context, false);
	}}
