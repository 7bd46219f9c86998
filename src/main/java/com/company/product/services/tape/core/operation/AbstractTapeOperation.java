/*
 * Base class for tape operations: Spring injects the shared services into the protected fields,
 * and the helpers give subclasses common handling for stop requests, failure classification and
 * cleanup. checkStoppedActivity throws StoppedTapeOperationException once the operation is flagged
 * stopped, so callers that check between steps end early. getGeneralState and
 * isFailedByWriteProtected turn a caught throwable, and an alarm, into the cartridge state or
 * reason to record.
 */
package com.company.product.services.tape.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeEventHandlingService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.event.EventError200;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.location.core.TapeLocationService;
import com.company.product.services.tape.pool.core.TapeMediaPoolService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTapeOperation {

	/**
	 * The qualifier selects the tape-specific Alerter bean among several candidates.
	 */
	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerter;

	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected PluginService pluginService;

	@Autowired
	protected LockService lockService;

	@Autowired
	protected OperationService operationService;

	@Autowired
	protected TransporterService transporterService;

	@Autowired
	protected TapeService tapeService;

	@Autowired
	protected TapeEventHandlingService tapeEventHandlingService;

	@Autowired
	protected TapeCartridgeService tapeCartridgeService;

	@Autowired
	protected TapeBackupService tapeBackupService;

	@Autowired
	protected BackupObjectService backupObjectService;

	@Autowired
	protected TapeLocationService tapeLocationService;

	@Autowired
	protected TapeMediaPoolService tapeMediaPoolService;

	@Autowired
	protected TapeCartridgeDiscoverService tapeCartridgeDiscoverService;

	protected void checkStoppedActivity(final TapeActivityOperation tapeOperation)
			throws StoppedTapeOperationException {
		if (tapeOperation.isStopped()) {
			throw new StoppedTapeOperationException();
		}
	}

	/**
	 * The identifier-mismatch exception wins over the alarm: with that exception and an
	 * EventError200 alarm the result is INACCESSIBLE. A null throwable with a null alarm falls
	 * through to ERROR.
	 */
	protected TapeCartridge.TAPE_CARTRIDGE_STATE_INFO getGeneralState(Throwable t, BasicEvent alarm) {
		if (t instanceof TapeCartridgeDiffIdentifierException) {
			return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE;
		} else if (alarm instanceof EventError200) {
			return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING;
		} else {
			return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR;
		}
	}

	/**
	 * Anything that is not a TapeException, including null, counts as not write protected.
	 */
	protected boolean isFailedByWriteProtected(final Throwable t) {
		if (isTapeException(t)) {
			TapeException te = (TapeException) t;
			return TapeConstants.REASON.CARTRIDGE_PROTECTED == te.getReason();
		}
		return false;
	}

	/**
	 * Runs every action even when earlier ones throw, then rethrows the first failure with later
	 * ones attached as suppressed; with A throwing X, B succeeding and C throwing Y, all three run
	 * and X is thrown carrying Y. No failure, or no actions, returns normally.
	 */
	protected static void runCleanup(Runnable... actions) {
		Throwable failure = null;
		for (Runnable action : actions) {
			try {
				action.run();
			} catch (RuntimeException | Error cleanupFailure) {
				if (failure == null) {
					failure = cleanupFailure;
				} else if (failure != cleanupFailure) { // Prevent self suppression
					failure.addSuppressed(cleanupFailure);
				}
			}
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
	}

	protected boolean isTapeException(final Throwable t) {
		return t instanceof TapeException;
	}
}
