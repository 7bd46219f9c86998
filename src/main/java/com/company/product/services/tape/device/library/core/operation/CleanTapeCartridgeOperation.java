package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.CleanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Cleans a drive of a tape library: the cleaning cartridge is loaded into the drive, which
 * cleans itself, and is then put back into the slot it came from.
 */
@Component
public class CleanTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

	public void run(CleanTapeCartridgeRequest request) throws TapeLibraryServiceException {
		try {
			TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
			TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
			TapeLibrarySlot homeSlot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
			alerter.l7info(prefixedBy(library, cartridge), "services.tape.cartridge.clean.starts", request.getToDriveIndex());

			LoadTapeCartridgeRequest loadRequest = new LoadTapeCartridgeRequest()
					.setTapeCartridge(cartridge)
					.setToDriveIndex(request.getToDriveIndex());
			loadRequest.setErrorAction(ErrorInfoRequest.ACTION.ClEAN);
			loadRequest.setJob(request.getJob());
			loadRequest.setStopListener(request.getStopListener());
			loadRequest.setAsync(false);
			loadRequest.setInitiator(request.getInitiator() != null ? request.getInitiator() : AbstractRequest.INITIATOR.SYSTEM);
			loadRequest.setInitiatorUser(request.getInitiatorUser());
			loadTapeCartridgeOperation.run(loadRequest);

			UnloadTapeCartridgeRequest unloadRequest = new UnloadTapeCartridgeRequest()
					.setTapeCartridge(gr.reattach(cartridge))
					.setToSlot(homeSlot);
			unloadRequest.setErrorAction(ErrorInfoRequest.ACTION.ClEAN);
			unloadRequest.setJob(request.getJob());
			unloadRequest.setAsync(false);
			unloadRequest.setInitiator(request.getInitiator() != null ? request.getInitiator() : AbstractRequest.INITIATOR.SYSTEM);
			unloadRequest.setInitiatorUser(request.getInitiatorUser());
			unloadTapeCartridgeOperation.run(unloadRequest);
			alerter.l7info(prefixedBy(library, cartridge), "services.tape.cartridge.clean.finished", request.getToDriveIndex());
		} catch (Throwable t) {
			throw new TapeLibraryServiceException(t);
		}
	}
}
