package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;

/**
 * The tape features of a plugin: finds the tape devices attached to a transporter and gives the
 * service that drives a tape library.
 */
public interface TapeService {

	ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException;

	TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException;
}
