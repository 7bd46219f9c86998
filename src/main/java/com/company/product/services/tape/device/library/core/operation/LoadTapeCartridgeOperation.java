package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.UUID;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Moves a cartridge from its slot into a drive of the same tape library. The request tells
 * afterwards whether the move was sent to the library, since a failed load may still have
 * moved the cartridge.
 */
@Component
public class LoadTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

	public void run(LoadTapeCartridgeRequest request) throws TapeLibraryMoveCartridgeException, TapeCartridgeServiceException {
		final String operationUuid = UUID.randomUUID().toString();
		TapeCartridge cartridge = null;
		TapeLibrary library = null;
		TapeLibrarySlot fromSlot = null;
		TapeLibraryDrive toDrive = null;
		LockContainer locks = null;
		TapeActivityOperation operation = null;
		boolean hasOperationAlready = true;
		try {
			cartridge = gr.reattach(request.getTapeCartridge());
			library = tapeLibraryService.getByAssignedCartridge(cartridge);
			fromSlot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
			toDrive = tapeLibraryService.getDriveByIndex(library, request.getToDriveIndex(), request.isDesiredValue());
			if (fromSlot == null && toDrive.equals(tapeLibraryService.getDriveByInsertedCartridge(cartridge))) {
				// Already in the requested drive: nothing to move.
				return;
			}
			alerter.l7info(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.starts", request.getInitiator());

			String cartridgeVid = InventoryTypeService.toVid(cartridge);
			operation = (TapeActivityOperation) operationService.getUnique(cartridgeVid);
			hasOperationAlready = operation != null;
			if (!hasOperationAlready) {
				operation = new TapeActivityOperation(operationUuid,
						Lang.get("services.tape.cartridge.load.operation", cartridge.getName()),
						cartridge, TapeActivityOperation.TYPE.MOVE, request.getProgressListener());
				operationService.registerUnique(cartridgeVid, operation);
			}

			LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.load.lock.owner"));
			LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.LOAD_TAPE_CARTRIDGE;
			if (!request.isSkipLocking()) {
				locks = tapeLibraryOperationService.findAndLockResourcesMoving(library, fromSlot, toDrive, lockOwner, lockReason, false);
			} else {
				locks = tapeLibraryOperationService.lockExclusiveChanger(
						tapeLibraryService.getChanger(library), lockOwner, lockReason, request.getStopListener());
			}

			operation.addProperty("moveFromVid", InventoryTypeService.toVid(fromSlot));
			operation.addProperty("moveToVid", InventoryTypeService.toVid(toDrive));
			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING);

			final LoadCartridgeRequest loadCartridgeRequest = new LoadCartridgeRequest(
					tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
					tapeLibraryPluginService.getPluginTapeLibrarySlot(fromSlot),
					tapeLibraryPluginService.getPluginTapeDriveIdentifier(toDrive));
			final TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			request.setMoveIssued(true);
			move(Lang.get("services.tape.cartridge.move.load"), library, fromSlot, toDrive, cartridge, request,
					() -> pluginService.loadCartridge(loadCartridgeRequest));

			cartridge = tapeCartridgeService.loadCartridge(cartridge, fromSlot, toDrive,
					(request.getErrorAction() == null) || ErrorInfoRequest.ACTION.MOVE == request.getErrorAction());
			alerter.l7info(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.finished");
		} catch (Throwable t) {
			alerter.error(t);
			if (cartridge != null && request.getErrorAction() != ErrorInfoRequest.ACTION.ClEAN) {
				cartridge = tapeCartridgeService.updateOnFailedMove(cartridge);
			}
			if (library == null) {
				throw new TapeLibraryMoveCartridgeException(t, t.getMessage(), null);
			}
			ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, fromSlot, toDrive, cartridge,
					request.getErrorAction() != null ? request.getErrorAction() : ErrorInfoRequest.ACTION.MOVE);
			if (!request.isSilent() && request.getErrorAction() != ErrorInfoRequest.ACTION.ClEAN) {
				createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR, response.getAlarm(), getAlarmSource(request.getJob()));
			}
			throw new TapeLibraryMoveCartridgeException(t, response.getAlert(), response.getAlarm());
		} finally {
			if (!hasOperationAlready) {
				operationService.unregister(operation);
			}
			lockService.unlock(locks);
		}
	}
}
