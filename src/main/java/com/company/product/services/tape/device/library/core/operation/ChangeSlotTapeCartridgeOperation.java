package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.MoveCartridgeRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Moves a cartridge from one slot of a tape library to another (for example to a mail slot to
 * take it out).
 */
@Component
public class ChangeSlotTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

	public void run(ChangeSlotTapeCartridgeRequest request) throws TapeLibraryMoveCartridgeException, TapeCartridgeServiceException {
		TapeCartridge cartridge = null;
		TapeLibrary library = null;
		TapeLibrarySlot fromSlot = null;
		TapeLibrarySlot toSlot = null;
		LockContainer locks = null;
		try {
			cartridge = gr.reattach(request.getTapeCartridge());
			library = tapeLibraryService.getByAssignedCartridge(cartridge);
			fromSlot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
			toSlot = gr.reattach(request.getToSlot());
			alerter.l7info(prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.starts", request.getInitiator());

			LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.change.slot.lock.owner"));
			if (!request.isSkipLocking()) {
				locks = tapeLibraryOperationService.findAndLockResourcesMoving(library, fromSlot, toSlot, lockOwner,
						LockingConstants.LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE, true);
			}
			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING);
			final MoveCartridgeRequest moveCartridgeRequest = new MoveCartridgeRequest(
					tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
					tapeLibraryPluginService.getPluginTapeLibrarySlot(fromSlot),
					tapeLibraryPluginService.getPluginTapeLibrarySlot(toSlot));
			final TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			move(Lang.get("services.tape.cartridge.move.change.slot"), library, fromSlot, toSlot, cartridge, request,
					() -> pluginService.moveCartridge(moveCartridgeRequest));
			// A move between slots is recorded as an unload with no drive.
			cartridge = tapeCartridgeService.unloadCartridge(cartridge, null, toSlot, true);
			alerter.l7info(prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.finished");
		} catch (Throwable t) {
			alerter.error(t);
			if (cartridge != null) {
				cartridge = tapeCartridgeService.updateOnFailedMove(cartridge);
			}
			if (library == null) {
				throw new TapeLibraryMoveCartridgeException(t, t.getMessage(), null);
			}
			ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, fromSlot, toSlot, cartridge, ErrorInfoRequest.ACTION.MOVE);
			if (!request.isSilent()) {
				createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR, response.getAlarm(), getAlarmSource(request.getJob()));
			}
			throw new TapeLibraryMoveCartridgeException(t, response.getAlert(), response.getAlarm());
		} finally {
			lockService.unlock(locks);
		}
	}
}
