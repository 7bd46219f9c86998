package com.company.product.services.core.request;

import com.company.product.services.authentication.model.AccountInfo;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;

/**
 * The base of the requests to the product's operations: who started the operation, where its errors are reported, and how quietly it runs.
 */
@Getter
public abstract class AbstractRequest {

	/**
	 * Who started an operation.
	 */
	public enum INITIATOR {
		USER,
		SYSTEM,
		SCHEDULE
	}

	/**
	 * Where the errors of an operation are reported: as an alarm, or as an alert of the item.
	 */
	public enum ERROR_TARGET {
		ALARM,
		ALERT;

		public boolean isAlarm() {
			return this == ALARM;
		}
	}

	private INITIATOR initiator;

	/**
	 * The account of the user who started the operation.
	 */
	private AccountInfo initiatorUser;

	/**
	 * The errors of an operation whose caller chooses no target are reported on its item, as the
	 * repository page's own operations do.
	 */
	private ERROR_TARGET preferredErrorTarget = ERROR_TARGET.ALERT;

	/**
	 * Whether the events of the operation are transient, and not kept.
	 */
	private boolean silent;

	/**
	 * Whether the operation is skipped, rather than failed, when a lock it needs is held.
	 */
	private boolean skipOnLockFail;

	// The setters return the request as the type the caller expects, so that subclasses keep their own type.

	@SuppressWarnings("unchecked")
	public <T extends AbstractRequest> T setInitiator(INITIATOR initiator) {
		this.initiator = initiator;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractRequest> T setInitiatorUser(AccountInfo initiatorUser) {
		this.initiatorUser = initiatorUser;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractRequest> T setPreferredErrorTarget(ERROR_TARGET preferredErrorTarget) {
		this.preferredErrorTarget = preferredErrorTarget;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractRequest> T setSilent(boolean silent) {
		this.silent = silent;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractRequest> T setSkipOnLockFail(boolean skipOnLockFail) {
		this.skipOnLockFail = skipOnLockFail;
		return (T) this;
	}

	public boolean isScheduleInitiator() {
		return initiator == INITIATOR.SCHEDULE;
	}

	/**
	 * Copies the fields of this base to the target and returns the target, so that callers keep its type.
	 */
	public <T extends AbstractRequest> T copyTo(final T target) {
		target.setInitiator(initiator);
		target.setInitiatorUser(initiatorUser);
		target.setPreferredErrorTarget(preferredErrorTarget);
		target.setSilent(silent);
		target.setSkipOnLockFail(skipOnLockFail);
		return target;
	}

	/**
	 * Called when an operation run in the background for the request has succeeded.
	 */
	public void success() {
		LogManager.getLogger(getClass()).debug("{} succeeded", getClass().getSimpleName());
	}

	/**
	 * Called when an operation run in the background for the request has failed. Without a caller waiting for it, the failure is logged.
	 */
	public void failure(final Throwable throwable) {
		LogManager.getLogger(getClass()).error(getClass().getSimpleName() + " failed", throwable);
	}
}
