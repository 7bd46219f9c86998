package com.company.product.api.plugin.features.tape.library;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.MoveCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;

public interface TapeLibraryService {
	AttachLibraryResponse attach(AttachLibraryRequest attachLibraryRequest) throws TapeException;

	void detach(DetachLibraryRequest detachLibraryRequest) throws TapeException;

	GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest getDriveInfoRequest) throws TapeException;

	ScanCartridgeResponse scanCartridge(ScanCartridgeRequest scanCartridgeRequest) throws TapeException;

	PluginTapeCartridge unloadCartridge(UnloadCartridgeRequest unloadCartridgeRequest) throws TapeException;

	GetSlotInfoResponse getSlotInfo(GetSlotInfoRequest getSlotInfoRequest) throws TapeException;

	void eraseCartridge(EraseCartridgeRequest eraseCartridgeRequest) throws TapeException;

	void initializeCartridge(InitializeCartridgeRequest initializeCartridgeRequest) throws TapeException;

	GetLibraryInfoResponse getLibraryInfo(GetLibraryInfoRequest getLibraryInfoRequest) throws TapeException;

	Object moveCartridge(MoveCartridgeRequest moveCartridgeRequest) throws TapeException;

	Object loadCartridge(LoadCartridgeRequest loadCartridgeRequest) throws TapeException;

}
