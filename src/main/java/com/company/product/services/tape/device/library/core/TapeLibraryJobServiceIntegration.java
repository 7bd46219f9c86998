/*
 * Connects tape libraries to job runs. It refreshes library inventory before a job and ejects the
 * cartridge afterwards. It swaps cartridges into drives while holding a lock on an empty slot, and
 * polls a drive until it stops reporting calibration. It also runs quick erase and init, builds
 * the plugin data-storage descriptor for a loaded cartridge, and records read/write activity
 * together with cartridge status. Most methods first resolve or reattach entities through the
 * resolver, then hand off to the library service, an operation bean or the plugin service. Only
 * waitForDriveReady reads the shared timeout, poll-interval and sleeper fields.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.DriveProbeTarget;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.device.library.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.UnloadTapeCartridgeOperation;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements the generic tape-device job hooks for library devices; every argument typed as Drive,
 * TapeDevice or container is cast or resolved to its library subtype.
 */
@Service
public class TapeLibraryJobServiceIntegration implements TapeDeviceJobServiceIntegration {
	/**
	 * Used for localized info messages, error logging and publishing activity events.
	 */
	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerter;
	/**
	 * Resolver that loads entities by class and id and reattaches passed-in instances, so later
	 * getters see current persisted state.
	 */
	@Autowired
	private GenericResolver gr;
	@Autowired
	protected LockService lockService;
	@Autowired
	private TapeLibraryService tapeLibraryService;
	@Autowired
	private UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;
	@Autowired
	private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;
	@Autowired
	private InitTapeCartridgeOperation initTapeCartridgeOperation;
	@Autowired
	private TapeLibraryOperationService tapeLibraryOperationService;
	@Autowired
	private TapeCartridgeService tapeCartridgeService;
	@Autowired
	protected TapeCartridgeDiscoverService tapeCartridgeDiscoverService;
	@Autowired
	private TapeLibraryPluginService tapeLibraryPluginService;

	/**
	 * Maximum time (seconds) a job run is willing to wait for a tape drive to
	 * become ready.
	 */
	int driveReadyTimeoutSec = 7200;

	/**
	 * Poll interval (seconds) between getDriveInfo calls while waiting for the
	 * drive to become ready.
	 */
	int driveReadyPollIntervalSec = 15;

	/**
	 * Pluggable sleeper used between polls.
	 */
	TapeCalibrationRetry.Sleeper driveReadySleeper = (ms) -> Thread.sleep(ms);

	/**
	 * Resolves the device id to a TapeLibrary and runs a job-scoped discovery, so the inventory
	 * matches the hardware before the job picks cartridges and drives.
	 */
	@Override
	public void refreshDeviceBeforeJobRun(Job job, TapeDevice tapeDevice) throws Throwable {
		tapeLibraryService.discover(DiscoverTapeLibraryRequest.createJobRequest(job, gr.get(TapeLibrary.class, tapeDevice.getId())));
	}

	/**
	 * Does nothing for libraries; the call returns at once.
	 */
	@Override
	public void refreshDeviceForNewTape(Job job, TapeDevice device) throws Throwable {
	}

	/**
	 * Asks the library plugin for the drive's current info and copies the cartridge header it
	 * reports onto the given cartridge; a container that is not a TapeLibraryDrive fails the cast.
	 */
	@Override
	public void updateTapeFreeSpace(TapeCartridgeContainer drive, TapeCartridge cartridge) throws Throwable {
		TapeLibraryDrive tapeLibraryDrive = gr.reattach((TapeLibraryDrive) drive);
		TapeLibrary tapeLibrary = gr.reattach(tapeLibraryDrive.getLibrary());
		com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(tapeLibrary.getId(), false,
				true);
		GetDriveInfoResponse response = tapeLibraryService.getDriveInfo(pluginService, tapeLibrary, tapeLibraryDrive, null);
		tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, response.getCartridge());
	}

	@Override
	public void ejectCartridge(Job job, TapeCartridge cartridge) throws Throwable {
		// The library is found from the cartridge's assignment, and it is rediscovered before
		// unloading so the unload works from fresh slot and drive state.
		TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
		tapeLibraryService.discover(DiscoverTapeLibraryRequest.createJobRequest(job, library));
		// No destination slot is given here; unlike loadCartridge, no slot is locked.
		unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForJob(job, cartridge, null));
	}

	/**
	 * Returns true when a load was issued and false when the target is already in the drive.
	 * Example: the drive holds A and the target is B, so a free slot S is locked, A is unloaded
	 * into S, B is loaded, the method returns true and S's lock is released.
	 */
	@Override
	public boolean loadCartridge(Job job, TapeCartridge targetCartridge, Drive toDrive, LockOwner lockOwner,
			LockingConstants.LOCK_REASON lockReason) throws Throwable {
		TapeLibraryDrive drive = gr.get(TapeLibraryDrive.class, toDrive.getId());
		TapeLibrary library = gr.reattach(drive.getLibrary());
		TapeCartridge currentInsertedCartridge = gr.reattach(drive.getInsertedCartridge());
		// An empty drive needs no swap and no slot lock, so the target is loaded straight away.
		if (currentInsertedCartridge == null) {
			// Drive already empty
			tapeLibraryService.load(LoadTapeCartridgeRequest.createRequestForJob(job, targetCartridge, drive.getIndex()));
			return true;
		}
		if (!targetCartridge.equals(currentInsertedCartridge)) {
			// Need to change cartridges
			LockResult lockResult = null;
			try {
				// The slot stays locked from selection through the unload, so another operation
				// holding the lock service cannot claim the same empty slot meanwhile.
				lockResult = tapeLibraryOperationService.findAndLockFirstEmptySlot(library, false, lockOwner, lockReason);
				// A null result means no empty slot could be locked, so the inserted cartridge has
				// nowhere to go.
				if (lockResult == null) {
					alerter.l7info(Options.prefixedBy(library, drive, currentInsertedCartridge),
							"services.tape.move.tape.cartridge.no.free.slot");
					throw new TapeLibraryBusyException(Lang.get("services.tape.move.tape.cartridge.no.free.slot.reason"));
				}
				TapeLibrarySlot slot = gr.get(TapeLibrarySlot.class, lockResult.getId());
				tapeLibraryService
						.unload(UnloadTapeCartridgeRequest.createRequestForJob(job, currentInsertedCartridge, slot));
				tapeLibraryService.load(LoadTapeCartridgeRequest.createRequestForJob(job, targetCartridge, drive.getIndex()));
				return true;
			} catch (Throwable t) {
				alerter.error(t);
				throw new TapeLibraryBusyException(Lang.get("services.tape.move.tape.cartridge.failed"), t);
			} finally {
				// Runs on success and on failure; lockResult is still null here when slot lookup
				// returned nothing or threw.
				lockService.unlock(lockResult);
			}
		}
		// Otherwise everything is already set up
		return false;
	}

	/**
	 * Returns false in one case only: the drive still reports calibration once the retry budget is
	 * spent and no stop or interrupt was seen. Every other path, including unexpected errors,
	 * returns true so the job carries on.
	 */
	@Override
	public boolean waitForDriveReady(Job job, TapeCartridge cartridge, StopListener stopListener) {
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		TapeLibrary library = null;
		TapeLibraryDrive drive = null;
		try {
			// A stop requested before any device access counts as ready, so a stopping job is
			// never held here.
			if (stopListener != null && stopListener.isStopped()) {
				return true;
			}
			library = tapeLibraryService.getByAssignedCartridge(cartridge);
			drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
			// With no library or no drive holding the cartridge, there is no drive to poll.
			if (library == null || drive == null) {
				// Cartridge is not inserted in any drive - nothing to wait for.
				alerter.l7info(Options.prefixedBy(cartridge), "services.tape.job.drive.ready.no.drive");
				return true;
			}
			com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginLibrary = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			GetDriveInfoRequest driveInfoRequest = new GetDriveInfoRequest(
					tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive));
			// Lets the plugin's drive query check for a stop while it runs.
			if (stopListener != null) {
				driveInfoRequest.setStopCheckCallback(stopListener::isStopped);
			}

			// The lambda below cannot capture library and drive because they are reassigned
			// locals, so effectively final copies are taken.
			final TapeLibrary waitLibrary = library;
			final TapeLibraryDrive waitDrive = drive;
			// Passes the drive query, the stop listener, the timeout budget, the poll interval, a
			// callback that logs the calibrating message with the interval, and the sleeper; the
			// defaults, 7200 s and 15 s, give 480 intervals.
			GetDriveInfoResponse response = TapeCalibrationRetry.executeWithCalibrationRetry(
					() -> pluginLibrary.getDriveInfo(driveInfoRequest), stopListener,
					driveReadyTimeoutSec, driveReadyPollIntervalSec,
					() -> alerter.l7info(Options.prefixedBy(waitLibrary, waitDrive, cartridge),
							"services.tape.job.drive.calibrating", driveReadyPollIntervalSec),
					driveReadySleeper);
			// Logs the whole seconds elapsed since startDate together with the final drive info.
			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.job.drive.ready",
					Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
					StringUtils.toString(response));
			return true;
		} catch (TapeException te) {
			// The stop listener or the thread's interrupt flag turns a calibration timeout into a
			// soft pass instead of a failure.
			boolean stopped = (stopListener != null && stopListener.isStopped()) || Thread.currentThread().isInterrupted();
			// The timeout message reports the budget in minutes by integer division: 7200 / 60 =
			// 120.
			if (TapeConstants.REASON.TAPE_UNDER_CALIBRATION == te.getReason() && !stopped) {
				// True timeout (drive still busy after the budget) - surface to the caller.
				alerter.l7info(Options.prefixedBy(library, drive, cartridge),
						"services.tape.job.drive.calibrating.timeout", (driveReadyTimeoutSec / 60));
				return false;
			}
			// Soft-fail: caller-initiated stop, interruption, or any non-calibration exception is
			// treated as drive ready.
			alerter.l7info(Options.prefixedBy(library, drive, cartridge),
					"services.tape.job.drive.ready.check.failed", Utils.getDescription(te));
			alerter.error(te);
			return true;
		} catch (Throwable t) {
			// Don't block the job if the health check fails for an unexpected reason - log and continue.
			alerter.l7info(Options.prefixedBy(library, drive, cartridge),
					"services.tape.job.drive.ready.check.failed", Utils.getDescription(t));
			alerter.error(t);
			return true;
		}
	}

	/**
	 * Looks up the plugin service and drive identifier once. The returned probe, labelled with the
	 * drive's string form, builds a fresh drive-info request on each call, attaches the stop
	 * callback it is given, discards the response and lets any exception reach the caller.
	 */
	@Override
	public DriveProbeTarget createProbeTarget(TapeDevice device, Drive drive) throws Throwable {
		TapeLibrary library = (TapeLibrary) gr.reattach(device);
		TapeLibraryDrive libraryDrive = (TapeLibraryDrive) gr.reattach(drive);
		com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginLibrary = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
		PluginTapeDriveIdentifier driveIdentifier = tapeLibraryPluginService.getPluginTapeDriveIdentifier(libraryDrive);
		return new DriveProbeTarget(StringUtils.toString(libraryDrive), stopCheckCallback -> {
			GetDriveInfoRequest request = new GetDriveInfoRequest(driveIdentifier);
			request.setStopCheckCallback(stopCheckCallback);
			pluginLibrary.getDriveInfo(request);
		});
	}

	/**
	 * Acts only when the cartridge is still in a drive and its previous container resolves to a
	 * normal slot; then it goes through ejectCartridge, which rediscovers and unloads. Otherwise
	 * the cartridge stays where it is.
	 */
	@Override
	public void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws Throwable {
		TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
		if (drive != null) {
			TapeLibraryCartridgeContainer container = (TapeLibraryCartridgeContainer) InventoryUtils
					.get(gr, cartridge.getPreviousContainerVid());
			// A null container fails instanceof, so an unresolved previous container leaves the
			// cartridge in the drive.
			if (container instanceof TapeLibraryNormalSlot) {
				ejectCartridge(job, cartridge);
			}
		}
	}

	/**
	 * Runs a synchronous quick erase, then reattaches the cartridge so the caller gets the state
	 * the erase persisted.
	 */
	@Override
	public TapeCartridge eraseCartridge(Job job, TapeCartridge cartridge) throws Throwable {
		eraseTapeCartridgeOperation
				.run(EraseTapeCartridgeRequest.createSyncRequest(job, cartridge, AbstractTapeDeviceRequest.ERASE_TYPE.QUICK));
		return gr.reattach(cartridge);
	}

	/**
	 * Same pattern as eraseCartridge, with preTapeUuid passed to the init request and a quick
	 * erase type.
	 */
	@Override
	public TapeCartridge initCartridge(Job job, TapeCartridge cartridge, String preTapeUuid) throws Throwable {
		initTapeCartridgeOperation.run(
				InitTapeCartridgeRequest.createSyncRequest(job, cartridge, preTapeUuid, AbstractTapeDeviceRequest.ERASE_TYPE.QUICK));
		return gr.reattach(cartridge);
	}

	/**
	 * A cartridge not loaded in a drive fails with a localized not-loaded message. A
	 * TapeServiceException is rethrown unchanged so it is not wrapped twice, and any other failure
	 * is wrapped in one.
	 */
	@Override
	public PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge cartridge) throws TapeServiceException {
		try {
			TapeLibrary tapeLibrary = tapeLibraryService.getByAssignedCartridge(cartridge);
			TapeLibraryDrive tapeLibraryDrive = tapeLibraryService.getTapeLibraryDriveByAssignedCartridge(cartridge);
			if(tapeLibraryDrive == null){
				throw new TapeServiceException(
						Lang.get("services.tape.cartridge.not.loaded.in.drive", CommonUtils.getNoneOnEmptyName(cartridge)));
			}
			// The drive paths come from the whole library, not just the cartridge's drive, and go
			// into the plugin DTO alongside it.
			List<String> drivePaths = tapeLibraryService.getDrivePathsForJob(tapeLibrary);
			return PluginDtoHelperService.toPluginType(gr, tapeLibrary, tapeLibraryDrive, drivePaths, cartridge);
		} catch(TapeServiceException t){
			throw t;
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * A null action or type makes the call a no-op. The cartridge status is updated before the
	 * event is built: STARTED sets WRITING or READING, and OK, FAILED and STOPPED all set ONLINE.
	 * Any other type throws before anything is published.
	 */
	@Override
	public void generateActivity(TapeCartridge cartridge, String operationUUID, AbstractTapeJobEvent.ACTION action,
			AbstractTapeJobEvent.TYPE type, String FailedReason, Event lastAlarm, AbstractRequest.INITIATOR initiator,
			AccountInfo initiatorUser) throws TapeServiceException {
		if (null == action || null == type) {
			return;
		}
		AbstractTapeEvent event;
		if(AbstractTapeJobEvent.ACTION.WRITE == action){
			switch(type){
				case STARTED:
					tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
					event = new TapeLibraryWriteCartridgeStartedEvent(cartridge, operationUUID, initiator, initiatorUser);
					break;
				case OK:
					tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
					event = new TapeLibraryWriteCartridgeSucceededEvent(cartridge, operationUUID, initiator, initiatorUser);
					break;
				case FAILED:
					tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
					event = new TapeLibraryWriteCartridgeFailedEvent(cartridge, operationUUID, FailedReason, lastAlarm, initiator, initiatorUser);
					break;
				case STOPPED:
					tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
					event = new TapeLibraryWriteCartridgeStoppedEvent(cartridge, operationUUID, initiator, initiatorUser);
					break;
				default:
					throw new FeatureNotSupportedException("event type unsupported");
			}
		} else{
			switch(type){
				case STARTED:
					tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.READING);
					event = new TapeLibraryReadCartridgeStartedEvent(cartridge, operationUUID, initiator, initiatorUser);
					break;
				case OK:
					tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
					event = new TapeLibraryReadCartridgeSucceededEvent(cartridge, operationUUID, initiator, initiatorUser);
					break;
				case FAILED:
					tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
					event = new TapeLibraryReadCartridgeFailedEvent(cartridge, operationUUID, FailedReason, lastAlarm, initiator, initiatorUser);
					break;
				case STOPPED:
					tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
					event = new TapeLibraryReadCartridgeStoppedEvent(cartridge, operationUUID, initiator, initiatorUser);
					break;
				default:
					throw new FeatureNotSupportedException("event type unsupported");
			}
		}
		// Published under the TAPE source once the cartridge status for the chosen case has been
		// updated.
		alerter.eventInfo(EventConstants.SOURCE.TAPE, event);

	}
}
