package com.company.product.api.plugin.features.tape.library;

import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.services.tape.core.TapeCalibrationRetry.InitInvoker;

public interface TapeLibraryService {
	GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest getDriveInfoRequest);

	ScanCartridgeResponse scanCartridge(ScanCartridgeRequest scanCartridgeRequest);

	void unloadCartridge(UnloadCartridgeRequest unloadCartridgeRequest);

	GetSlotInfoResponse getSlotInfo(GetSlotInfoRequest getSlotInfoRequest);

	InitInvoker eraseCartridge(EraseCartridgeRequest eraseCartridgeRequest);

	Object initializeCartridge(InitializeCartridgeRequest initializeCartridgeRequest);

	GetLibraryInfoResponse getLibraryInfo(GetLibraryInfoRequest getLibraryInfoRequest);

}
