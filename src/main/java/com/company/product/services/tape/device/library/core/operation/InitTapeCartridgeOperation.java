/*
 * Initializes a cartridge already inserted in a library drive: it marks the cartridge WRITING, has
 * the plugin service build an initialize request from library, drive and the previous cartridge
 * UUID, and runs it with calibration retry that honours the request's stop listener. On success
 * the cartridge service stores the request's new and previous UUIDs with the library block size.
 * On failure the error info gives the cartridge's failure state, the write-protect flag and an
 * alarm, and the alert text is rethrown inside TapeLibraryServiceException. Nothing is locked,
 * loaded or registered here.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("LibraryInitTapeCartridgeOperation")
public class InitTapeCartridgeOperation extends AbstractTapeLibraryOperation {

	/**
	 * Passed to TapeCalibrationRetry as the timeout and the poll interval; 7200 seconds is two
	 * hours.
	 */
	private static final int DEFAULT_TAPE_DRIVE_READY_TIMEOUT_SEC = 7200;
	private static final int TAPE_DRIVE_READY_POLL_INTERVAL_SEC = 15;

	public void run(InitTapeCartridgeRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
		DateTime startDate = DatetimeUtils.getCurrentDatetime();

		TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
		TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
		// The cartridge must already be in a drive; this code does not load it.
		TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
		try {
			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.starts", request.getInitiator(), StringUtils.toString(cartridge));

			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);

			InitializeCartridgeRequest icr = tapeLibraryPluginService.createTapeInitiatingRequest(library, drive, request.getPreviousCartridgeUuid());
			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.requests", StringUtils.toString(icr));
			TapeLibraryService pluginLibrary = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			// Effectively final copy for the logging lambda, since cartridge is reassigned after
			// the call.
			TapeCartridge initCartridge = cartridge;
			// Unlike erase, the request's stop listener is passed, so a stop request can end the
			// wait for calibration.
			TapeCalibrationRetry.initWithCalibrationRetry(
					() -> pluginLibrary.initializeCartridge(icr),
					request.getStopListener(),
					DEFAULT_TAPE_DRIVE_READY_TIMEOUT_SEC,
					TAPE_DRIVE_READY_POLL_INTERVAL_SEC,
					() -> alerter.l7info(Options.prefixedBy(library, drive, initCartridge), "services.tape.cartridge.init.calibrating", TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
					Thread::sleep);

			// The UUIDs are read back from the request object, so the stored identity matches what
			// the plugin was asked to write.
			cartridge = tapeCartridgeService.updateOnSucceededInitialize(cartridge, icr.getCartridgeUuid(), icr.getPreviousCartridgeUuid(), library.getBlockSize());

			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.finished", Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));

		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.failed", Utils.getDescription(t));
			alerter.error(t);

			ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, drive, null, cartridge, ErrorInfoRequest.ACTION.INITIALIZE);

			TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
			// Failure state and write-protect status are stored in one update, without a separate
			// protect call.
			tapeCartridgeService.updateOnFailedInitialize(cartridge, stateInfo, isFailedByWriteProtected(t));

			createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));

			throw new TapeLibraryServiceException(response.getAlert(), t);
		}
	}
}
