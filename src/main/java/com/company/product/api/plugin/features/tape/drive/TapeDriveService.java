package com.company.product.api.plugin.features.tape.drive;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;

public interface TapeDriveService {
	GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest getDriveInfoRequest) throws TapeException;

	ScanCartridgeResponse scanCartridge(ScanCartridgeRequest scanCartridgeRequest) throws TapeException;

	void eraseCartridge(EraseCartridgeRequest eraseCartridgeRequest) throws TapeException;

	void initializeCartridge(InitializeCartridgeRequest initializeCartridgeRequest) throws TapeException;

}
