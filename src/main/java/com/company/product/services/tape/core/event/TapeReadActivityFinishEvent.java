package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;

/**
 * Ends the read activity that a recovery from tape started on a cartridge. The operation uuid
 * names the activity; the outcome says how it ended.
 */
@EventObject(uuid = "5B0F1C8E2D4A4E7B9C3A61F0D2E8B471", id = "tape.read.activity.finish", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeReadActivityFinishEvent extends AbstractEvent {

	private final String operationUuid;
	private final AbstractTapeJobEvent.TYPE outcome;

	public TapeReadActivityFinishEvent(final String operationUuid, final AbstractTapeJobEvent.TYPE outcome, final String reason) {
		this.operationUuid = operationUuid;
		this.outcome = outcome;
		String key = switch (outcome) {
			case STARTED, OK -> "event.tape.read.activity.finish.ok";
			case FAILED -> "event.tape.read.activity.finish.failed";
			case STOPPED -> "event.tape.read.activity.finish.stopped";
		};
		setL7Title(key + ".title");
		setL7Description(key + ".text", getReason(reason));
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public AbstractTapeJobEvent.TYPE getOutcome() {
		return outcome;
	}
}
