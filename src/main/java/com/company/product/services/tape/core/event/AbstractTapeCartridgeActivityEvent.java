package com.company.product.services.tape.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * Base for the events that start and end an activity on a tape cartridge (scan, erase, read,
 * write). The operation uuid ties the start event to its end event. The cartridge must be in a
 * device.
 */
public abstract class AbstractTapeCartridgeActivityEvent extends com.company.product.services.event.core.model.AbstractTapeEvent {

	private final String operationUuid;
	private final AbstractRequest.INITIATOR initiator;
	private final String initiatorUserName;

	protected AbstractTapeCartridgeActivityEvent(final TapeCartridge tapeCartridge, final String operationUuid,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge.getDevice(), tapeCartridge);
		this.operationUuid = operationUuid;
		this.initiator = initiator;
		this.initiatorUserName = initiatorUser == null ? null : initiatorUser.getName();
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public AbstractRequest.INITIATOR getInitiator() {
		return initiator;
	}

	public String getInitiatorUserName() {
		return initiatorUserName;
	}

	/**
	 * Who started the activity: the user's name when a user did, else the automatic label.
	 */
	protected Object getStartedBy() {
		return initiator == AbstractRequest.INITIATOR.USER && initiatorUserName != null ? initiatorUserName
				: getInitiatorTitle(initiator == null ? AbstractRequest.INITIATOR.SYSTEM : initiator);
	}
}
