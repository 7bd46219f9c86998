package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;

import java.util.ArrayList;

/**
 * The tape features of the emulated transporters: no tape device is attached to them, so a scan finds none and a device asked for
 * by its identifier is not there.
 */
public class TapeServiceEmulator implements TapeService {

	@Override
	public ListDevicesResponse listDevices(ListDevicesRequest request) {
		return new ListDevicesResponse(new ArrayList<>(), new ArrayList<>());
	}

	@Override
	public TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException {
		throw new TapeException("No tape library " + request.getLibrary() + " is attached to the emulated transporter")
			.setReason(TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED);
	}

	@Override
	public TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException {
		throw new TapeException("No tape drive is attached to the emulated transporter").setReason(TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED);
	}
}
