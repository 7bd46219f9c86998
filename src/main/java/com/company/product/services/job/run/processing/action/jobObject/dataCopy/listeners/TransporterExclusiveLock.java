/*
 * Builds an exclusive lock scoped to one transporter host by passing the lock service, reason,
 * owner and a host-derived identifier to the parent constructor. The static factory fills in a
 * localized owner label and the identifier, so every lock it creates for the same host shares one
 * identifier.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

public class TransporterExclusiveLock extends AbstractExclusiveLock {
	private static final String TRANSPORTER_ID_LOCK_PREFIX = "TRANSPORTER_";

	public static TransporterExclusiveLock createLock(LockService lockService, TransporterHost th, LockingConstants.LOCK_REASON lockReason) {
		return new TransporterExclusiveLock(lockService, lockReason, //
				LockOwner.create(Lang.get("services.transporter.lock.plugin.api")), getLockIdentifier(th));
	}

	public TransporterExclusiveLock(LockService lockService, LockingConstants.LOCK_REASON lockReason, LockOwner lockOwner, String lockIdentifier) {
		super(lockService, lockReason, lockOwner, lockIdentifier);
	}

	/**
	 * Host id 42 gives "TRANSPORTER_42".
	 */
	private static String getLockIdentifier(TransporterHost th) {
		return TRANSPORTER_ID_LOCK_PREFIX + th.getId();
	}
}
