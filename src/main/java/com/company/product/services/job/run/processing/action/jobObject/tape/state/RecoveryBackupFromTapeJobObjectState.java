/*
 * Holds the mutable state of one recovery-from-tape job object action: the savepoints to recover,
 * the savepoint and cartridge in use, the following cartridge if any, and the transporter serving
 * the current cartridge. Every setter returns the same instance so calls can be chained. Two flags
 * record whether tape resources are held and whether a drive command may still be running. A
 * nested record, created by arming and dropped by clearing, carries the outcome and reason chosen
 * for a pending activity under its operation UUID.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape.state;

import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public class RecoveryBackupFromTapeJobObjectState {
	private List<Savepoint> savepointsForRecovery;
	private Savepoint currentSavepoint;
	private TapeCartridge currentCartridge;
	private TapeCartridge nextCartridge;
	private TransporterHost currentCartridgeTransporter;

	/**
	 * true once this action owns the tape resources.
	 */
	private boolean ownsTapeResources;

	/**
	 * true while a drive command may still be running.
	 */
	private boolean driveCommandMayBeRunning;

	/**
	 * Non-null between arming and clearing; records the intended outcome and reason of the pending activity.
	 */
	private PendingActivityFinalization pendingActivityFinalization;

	/**
	 * The given list is stored by reference; every other field starts null or false until its
	 * setter is called.
	 */
	public RecoveryBackupFromTapeJobObjectState(List<Savepoint> savepointsForRecovery) {
		this.savepointsForRecovery = savepointsForRecovery;
	}

	public List<Savepoint> getSavepointsForRecovery() { return savepointsForRecovery; }

	public Savepoint getCurrentSavepoint() { return currentSavepoint; }
	public RecoveryBackupFromTapeJobObjectState setCurrentSavepoint(Savepoint currentSavepoint) {
		this.currentSavepoint = currentSavepoint;
		return this;
	}

	public TapeCartridge getCurrentCartridge() { return currentCartridge; }
	public RecoveryBackupFromTapeJobObjectState setCurrentCartridge(TapeCartridge currentCartridge) {
		this.currentCartridge = currentCartridge;
		return this;
	}

	public TapeCartridge getNextCartridge() { return nextCartridge; }
	/**
	 * Store the next cartridge we need for further recovery. If it is null it means we don't have/need following cartridge
	 */
	public RecoveryBackupFromTapeJobObjectState setNextCartridge(TapeCartridge nextCartridge) {
		this.nextCartridge = nextCartridge;
		return this;
	}

	public TransporterHost getCurrentCartridgeTransporter() { return currentCartridgeTransporter; }
	public RecoveryBackupFromTapeJobObjectState setCurrentCartridgeTransporter(TransporterHost currentCartridgeTransporter) {
		this.currentCartridgeTransporter = currentCartridgeTransporter;
		return this;
	}

	public boolean hasNextCartridge() { return nextCartridge != null; }

	/**
	 * Compares cartridges by id rather than by reference, so two distinct objects for the same
	 * cartridge count as the same; returns false when either is unset, e.g. current id 7 with no
	 * next cartridge gives false.
	 */
	public boolean theSameCurrentAndNextCartridge() { return nextCartridge != null && currentCartridge != null && nextCartridge.getId().equals(currentCartridge.getId()); }

	public boolean isOwnsTapeResources() { return ownsTapeResources; }
	public RecoveryBackupFromTapeJobObjectState setOwnsTapeResources(boolean ownsTapeResources) {
		this.ownsTapeResources = ownsTapeResources;
		return this;
	}

	public boolean isDriveCommandMayBeRunning() { return driveCommandMayBeRunning; }
	public RecoveryBackupFromTapeJobObjectState setDriveCommandMayBeRunning(boolean driveCommandMayBeRunning) {
		this.driveCommandMayBeRunning = driveCommandMayBeRunning;
		return this;
	}

	public PendingActivityFinalization getPendingActivityFinalization() { return pendingActivityFinalization; }
	/**
	 * Replaces any earlier record with a fresh one, so a previously set intent is discarded and
	 * the outcome reads FAILED with a null reason until setIntent is called.
	 */
	public RecoveryBackupFromTapeJobObjectState armPendingActivityFinalization(String operationUuid) {
		this.pendingActivityFinalization = new PendingActivityFinalization(operationUuid);
		return this;
	}
	public RecoveryBackupFromTapeJobObjectState clearPendingActivityFinalization() {
		this.pendingActivityFinalization = null;
		return this;
	}

	/**
	 * Its constructor is package-private, so code outside this package obtains one only by arming.
	 */
	public static class PendingActivityFinalization {
		private final String operationUuid;
		/**
		 * Defaults to FAILED so a record armed but never given an intent still carries a failure
		 * outcome.
		 */
		private AbstractTapeJobEvent.TYPE outcome = AbstractTapeJobEvent.TYPE.FAILED;
		private String reason;

		PendingActivityFinalization(String operationUuid) { this.operationUuid = operationUuid; }

		public String getOperationUuid() { return operationUuid; }

		public AbstractTapeJobEvent.TYPE getOutcome() { return outcome; }
		public String getReason() { return reason; }

		/**
		 * Sets outcome and reason together; calling it again overwrites both while the operation
		 * UUID stays fixed.
		 */
		public void setIntent(AbstractTapeJobEvent.TYPE outcome, String reason) {
			this.outcome = outcome;
			this.reason = reason;
		}
	}
}
