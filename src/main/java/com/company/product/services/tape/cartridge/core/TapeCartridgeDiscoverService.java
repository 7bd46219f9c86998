package com.company.product.services.tape.cartridge.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeRequest;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeResponse;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.event.EventError200;
import com.company.product.services.tape.core.event.EventError481;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Functions for identifying tape cartridges and tape containers that contain them
 *
 */
@Service
public class TapeCartridgeDiscoverService extends AbstractTapeDeviceService {
	@Autowired
	private TapeLibraryService tapeLibraryService;
	@Autowired
	private TapeLibraryOperationService tapeLibraryOperationService;
	@Autowired
	private TapeService tapeService;
	@Autowired
	private TapeBackupService tapeBackupService;

	/**
	 * Implement rules for scan
	 * If barcode - duplicated this info is wrong in physical library
	 * @param library tape library
	 * @param info physical library information
	 * @param useDesiredValues whether to use desired values for matching
	 * @throws TapeCartridgeDuplicatedException
	 * @throws TapeLibraryServiceException
	 * @throws TapeServiceException
	 */
	@Transactional(readOnly = false)
	public void checkDuplicatedBarcode(TapeLibrary library, GetLibraryInfoResponse info, boolean useDesiredValues) throws TapeCartridgeDuplicatedException, TapeLibraryServiceException, TapeServiceException {
		// Drives are checked first, then normal slots, then mail slots. Each later group is also
		// compared against the maps filled by earlier groups, so every cross-group pair is caught
		// exactly once. Each map holds a barcode and the first physical index where it was seen.
		// The exception names the later container first. A null barcode is a valid HashMap key, so
		// two null entries in one group also count as a duplicate.
		Map<String, Integer> mapDriveBarcode = new HashMap<>();
		Map<String, Integer> mapSlotNormalBarcode = new HashMap<>();
		Map<String, Integer> mapSlotMailBarcode = new HashMap<>();
		Map<Integer, String> mapOccupiedDrives = info.getOccupiedDrives();
		Map<Integer, String> mapOccupiedNormalSlots = info.getOccupiedNormalSlots();
		Map<Integer, String> mapOccupiedMailSlots = info.getOccupiedMailSlots();

		for (Integer physicalIndex : mapOccupiedDrives.keySet()) {
			String barcode = mapOccupiedDrives.get(physicalIndex);
			TapeCartridgeContainer firstContainer = resolveDrive(library, physicalIndex, useDesiredValues);
			// Only the first sighting of a barcode is checked against stored online cartridges.
			// The library itself is excluded from that search.
			if (!mapDriveBarcode.containsKey(barcode)) {
				checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);
				mapDriveBarcode.put(barcode, physicalIndex);
			} else {
				// Exception for duplicated drive exist
				TapeCartridgeContainer secondContainer = resolveDrive(library, mapDriveBarcode.get(barcode), useDesiredValues);
				throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
			}
		}
		for (Integer physicalIndex : mapOccupiedNormalSlots.keySet()) {
			String barcode = mapOccupiedNormalSlots.get(physicalIndex);
			TapeCartridgeContainer firstContainer = resolveSlot(library, physicalIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT, useDesiredValues);
			if (!mapSlotNormalBarcode.containsKey(barcode)) {
				checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);
				mapSlotNormalBarcode.put(barcode, physicalIndex);
				if (mapDriveBarcode.containsKey(barcode)) {
					// Barcode is located both in the drive and in the slot.
					TapeCartridgeContainer secondContainer = resolveDrive(library, mapDriveBarcode.get(barcode), useDesiredValues);
					throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
				}
			} else {
				// Exception for duplicated slots exist
				TapeCartridgeContainer secondContainer = resolveSlot(library, mapSlotNormalBarcode.get(barcode), TapeLibrarySlot.TYPE.NORMAL_SLOT, useDesiredValues);
				throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
			}
		}
		for (Integer physicalIndex : mapOccupiedMailSlots.keySet()) {
			String barcode = mapOccupiedMailSlots.get(physicalIndex);
			TapeCartridgeContainer firstContainer = resolveSlot(library, physicalIndex, TapeLibrarySlot.TYPE.MAIL_SLOT, useDesiredValues);
			if (!mapSlotMailBarcode.containsKey(barcode)) {
				checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);
				mapSlotMailBarcode.put(barcode, physicalIndex);
				if (mapSlotNormalBarcode.containsKey(barcode)) {
					// Barcode is located both in the mail slot and in the normal slot.
					TapeCartridgeContainer secondContainer = resolveSlot(library, mapSlotNormalBarcode.get(barcode), TapeLibrarySlot.TYPE.NORMAL_SLOT, useDesiredValues);
					throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
				}
				if (mapDriveBarcode.containsKey(barcode)) {
					// Barcode is located both in the drive and in the slot.
					TapeCartridgeContainer secondContainer = resolveDrive(library, mapDriveBarcode.get(barcode), useDesiredValues);
					throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
				}
			} else {
				// Exception for duplicated mail_slots exist
				TapeCartridgeContainer secondContainer = resolveSlot(library, mapSlotMailBarcode.get(barcode), TapeLibrarySlot.TYPE.MAIL_SLOT, useDesiredValues);
				throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
			}
		}
	}

	/**
	 * If no drive is found with the desired-values lookup, the plain lookup is tried. The result
	 * can still be null, because drives are not required to exist.
	 */
	private TapeCartridgeContainer resolveDrive(TapeLibrary library, int index, boolean useDesiredValues) throws TapeLibraryServiceException {
		TapeLibraryDrive drive = tapeLibraryService.getDriveByIndex(library, index, useDesiredValues);
		return drive != null ? drive : tapeLibraryService.getDriveByIndex(library, index);
	}

	/**
	 * This has the same fallback as resolveDrive, but it throws when neither lookup finds the
	 * slot.
	 */
	private TapeCartridgeContainer resolveSlot(TapeLibrary library, int index, TapeLibrarySlot.TYPE type, boolean useDesiredValues) throws TapeLibraryServiceException {
		TapeLibrarySlot slot = tapeLibraryService.getSlotByIndex(library, index, type, useDesiredValues);
		slot = slot != null ? slot : tapeLibraryService.getSlotByIndex(library, index, type);
		return requireSlot(slot, index, type);
	}


	/**
	 * Every physically occupied slot must exist in the database snapshot of the library. If
	 * a cartridge sits in a slot that the DB does not know about, the scan must fail loudly.
	 *
	 * @param library library object
	 * @param indexes physical slot indexes reported by the library
	 * @param type slot type to resolve (NORMAL_SLOT or MAIL_SLOT)
	 * @param useDesiredValues whether to use desired values for matching
	 * @throws TapeLibraryServiceException if library service error occurs
	 */
	private void requireOccupiedSlots(TapeLibrary library, Set<Integer> indexes, TapeLibrarySlot.TYPE type, boolean useDesiredValues) throws TapeLibraryServiceException {
		// Only the desired-values lookup is used, with no fallback. This matches the lookups in
		// discoverCartridgesByBarcodes, which therefore never see a null slot.
		for (int index : indexes) {
			requireSlot(tapeLibraryService.getSlotByIndex(library, index, type, useDesiredValues), index, type);
		}
	}

	private static TapeLibrarySlot requireSlot(TapeLibrarySlot slot, int index, TapeLibrarySlot.TYPE type) throws TapeLibraryServiceException {
		if (slot == null) {
			throw new TapeLibraryServiceException(new TapeException(Lang.get("services.tape.reason.slot.not.found", index, type)));
		}
		return slot;
	}

	/**
	 * Check duplicated
	 * @param type of checked item
	 * @param firstContainer container for checked item
	 * @param checkedItem checked Item
	 * @param excludeDevice device excluded from the barcode search
	 * @throws TapeCartridgeDuplicatedException
	 * @throws TapeServiceException
	 */
	@Transactional(readOnly = false)
	public void checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE type, TapeCartridgeContainer firstContainer, String checkedItem, TapeDevice excludeDevice)
		throws TapeCartridgeDuplicatedException, TapeServiceException {
			List<TapeCartridge> duplicatedCartridges;
			// Find duplicated UUID criteria
			if (TapeCartridgeDuplicatedException.TYPE.UUID == type) {
				duplicatedCartridges = tapeCartridgeService.getOnlineCartridgesByUuid(checkedItem);
			} else {
				duplicatedCartridges = tapeCartridgeService.getOnlineCartridgesByBarcode(checkedItem, excludeDevice);
			}
		// Without an excluded device, one match alone is taken to be the checked item itself and only
		// two or more online matches are compared by location. With an excluded device, any match is
		// compared. A null list counts as no match.
		if (duplicatedCartridges != null && duplicatedCartridges.size() > (excludeDevice == null ? 1 : 0)) {
			// Full check for any duplicated cartridges
			for (TapeCartridge duplicatedCartridge : duplicatedCartridges) {
				// Fetching first location
				TapeCartridgeContainer secondContainer = tapeService.getCartridgeCurrentLocation(duplicatedCartridge);
				// First container is not checked cartridge <> search cartridge >> is duplicated
				if (!firstContainer.equals(secondContainer)) {
					alerter.l7info("services.tape.cartridge.duplicated.identify", type, checkedItem, StringUtils.toString(firstContainer), StringUtils.toString(secondContainer));
					throw createDuplicatedException(type, firstContainer, secondContainer);
				}
			}
		}
	}


	private TapeCartridgeDuplicatedException createDuplicatedException(TapeCartridgeDuplicatedException.TYPE type, TapeCartridgeContainer firstContainer, TapeCartridgeContainer secondContainer) {
		return new TapeCartridgeDuplicatedException(Lang.get("services.tape.reason.duplicated.cartridge.identify"), type, firstContainer, secondContainer);
	}

	/**
	 * Discover methods that resolve the cartridge in a container if there is one.
	 *
	 * @param request request
	 * @return response (list of discovered cartridges)
	 * @throws TapeLibraryServiceException error
	 */
	@Transactional(readOnly = false)
	public DiscoverCartridgesByBarcodeResponse discoverCartridgesByBarcodes(DiscoverCartridgesByBarcodeRequest request) throws TapeLibraryServiceException {
		// Every failure, including a missing slot from requireOccupiedSlots, leaves this method as
		// a TapeLibraryServiceException that wraps the original.
		try {
			TapeLibrary library = gr.reattach(request.getLibrary());
			TapeLocation onlineLocation = library.getLocation() == null ? null : gr.reattach(library.getLocation());
			Map<Integer, String> mapOccupiedDrives = request.getPhysicalLibraryInfo().getOccupiedDrives();
			Map<Integer, String> mapOccupiedNormalSlots = request.getPhysicalLibraryInfo().getOccupiedNormalSlots();
			Map<Integer, String> mapOccupiedMailSlots = request.getPhysicalLibraryInfo().getOccupiedMailSlots();
			// The indexes are copied into TreeSets so containers are processed in ascending index
			// order.
			Set<Integer> occupiedDrives = new TreeSet<Integer>(mapOccupiedDrives.keySet());
			Set<Integer> occupiedNormalSlots = new TreeSet<Integer>(mapOccupiedNormalSlots.keySet());
			Set<Integer> occupiedMailSlots = new TreeSet<Integer>(mapOccupiedMailSlots.keySet());
			// Every physically occupied slot must exist in the DB snapshot. If the library
			// reports a cartridge in a slot that DB does not know about, fail the scan loudly.
			requireOccupiedSlots(library, occupiedNormalSlots, TapeLibrarySlot.TYPE.NORMAL_SLOT, request.isUseDesiredValues());
			requireOccupiedSlots(library, occupiedMailSlots, TapeLibrarySlot.TYPE.MAIL_SLOT, request.isUseDesiredValues());
			List<TapeCartridge> needDiscoveredDriveList = new ArrayList<>();
			List<TapeCartridge> needDiscoveredSlotList = new ArrayList<>();
			// Clear all cartridge refs
			List<TapeLibraryDrive> drives = library.getDrives();
			// A container whose lock is not granted is skipped and keeps its cartridge reference.
			// The finally block runs on continue as well.
			for (TapeLibraryDrive drive : drives) {
				LockContainer lockDrive = null;
				try {
					lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, request.getLockOwner(), request.getLockReason());
					if (lockDrive.notGranted()) {
						alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy", tapeService.getLockedExclusiveReason(drive));
						continue;
					}
					drive.setInsertedCartridge(null);
					gr.saveAndFlush(drive);
				} finally {
					lockService.unlock(lockDrive);
				}
			}
			List<TapeLibrarySlot> slots = library.getSlots();
			for (TapeLibrarySlot slot : slots) {
				LockContainer lockSlot = null;
				try {
					lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
					if (lockSlot.notGranted()) {
						alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
						continue;
					}
					slot.setInsertedCartridge(null);
					gr.saveAndFlush(slot);
				} finally {
					lockService.unlock(lockSlot);
				}
			}
			// find drive and slot with cartridges according to by barcode
			for (Integer physicalIndex : occupiedDrives) {
				// A drive that is unknown at this index is skipped without an alert. Slots cannot
				// be skipped this way, because they were checked up front.
				TapeLibraryDrive drive = tapeLibraryService.getDriveByIndex(library, physicalIndex, request.isUseDesiredValues());
				if (drive == null) {
					continue;
				}
				LockContainer lockDrive = null;
				try {
					lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, request.getLockOwner(), request.getLockReason());
					if (!lockDrive.notGranted()) {
						String barcode = mapOccupiedDrives.get(physicalIndex);
						TapeCartridge cartridge = discoverCartridge(drive, barcode, onlineLocation);
						needDiscoveredDriveList.add(cartridge);
					} else {
						alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy", tapeService.getLockedExclusiveReason(drive));
					}
				} finally {
					lockService.unlock(lockDrive);
				}
			}
			for (Integer physicalIndex : occupiedNormalSlots) {
				TapeLibrarySlot slot = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT,  request.isUseDesiredValues());
				LockContainer lockSlot = null;
				try {
					lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
					if (!lockSlot.notGranted()) {
						String barcode = mapOccupiedNormalSlots.get(physicalIndex);
						TapeCartridge cartridge = discoverCartridge(slot, barcode, onlineLocation);
						needDiscoveredSlotList.add(cartridge);
					} else {
						alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
					}
				} finally {
					lockService.unlock(lockSlot);
				}
			}
			for (Integer physicalIndex : occupiedMailSlots) {
				TapeLibrarySlot slot = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.MAIL_SLOT,  request.isUseDesiredValues());
				LockContainer lockSlot = null;
				try {
					lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
					if (!lockSlot.notGranted()) {
						String barcode = mapOccupiedMailSlots.get(physicalIndex);
						TapeCartridge cartridge = discoverCartridge(slot, barcode, onlineLocation);
						// Mail-slot cartridges go into the same result list as normal-slot
						// cartridges.
						needDiscoveredSlotList.add(cartridge);
					} else {
						alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
					}
				} finally {
					lockService.unlock(lockSlot);
				}
			}
			// Both lists hold only cartridges from containers whose lock was granted.
			return new DiscoverCartridgesByBarcodeResponse(needDiscoveredDriveList, needDiscoveredSlotList);
		} catch (Throwable t) {
			throw new TapeLibraryServiceException(t);
		}
	}

	/**
	 * Discover cartridge by barcode
	 * @param container container with cartridge
	 * @param barcode barcode of cartridge
	 * @param onlineLocation online location set on cartridges without a location
	 * @return discovered cartridge
	 * @throws TapeCartridgeServiceException error
	 * @throws TapeLibraryServiceException error
	 * @throws FeatureNotSupportedException unsupported structure
	 */
	private TapeCartridge discoverCartridge(TapeLibraryCartridgeContainer container, String barcode, TapeLocation onlineLocation) throws TapeCartridgeServiceException, TapeLibraryServiceException {
		container = gr.reattach(container);
		TapeCartridge cartridge;
		if (barcode != null) {
			// try to find an existing cartridge by barcode
			barcode = barcode.trim();
			cartridge = tapeCartridgeService.getByBarcode(barcode);
			if (cartridge != null) {
				// The cartridge is detached from its old container before it is attached to this
				// one. It is reattached afterwards, before the fields are set.
				tapeCartridgeService.ejectCartridgeOutContainer(cartridge);
				cartridge = gr.reattach(cartridge);
				cartridge.setDevice(container.getLibrary())
					.setUpdated(new DateTime())
					.setPreviousContainerVid(InventoryTypeService.toVid(container));
				// Set default online location
				if (cartridge.getLocation() == null) {
					cartridge.setLocation(onlineLocation);
				}
				// A CLEANING status survives discovery. Every other status becomes ONLINE.
				if (cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING) {
					cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
				}
				if (container instanceof TapeLibrarySlot) {
					cartridge.setLibrarySlot((TapeLibrarySlot) container);
				} else if (container instanceof TapeLibraryDrive) {
					cartridge.setLibraryDrive((TapeLibraryDrive) container);
				} else {
					// Only slots and drives can hold a cartridge here. Any other container fails
					// the whole discovery through the outer wrapper.
					throw new FeatureNotSupportedException("supported such container" + container);
				}
				// The cartridge is saved before the container refers to it.
				cartridge = gr.saveAndFlush(cartridge);
				container.setInsertedCartridge(cartridge);
				gr.saveAndFlush(container);
				alerter.l7info(Options.prefixedBy(container.getLibrary(), container), "services.tape.library.discover.existed.cartridge.with.barcode", barcode, cartridge.toString());
			} else {
				cartridge = createNewCartridge(container, barcode);
			}
		} else {
			// create new cartridge with default name, location from the device and pool
			cartridge = createNewCartridge(container, null);
		}
		return gr.reattach(cartridge);
	}

	private TapeCartridge createNewCartridge(TapeLibraryCartridgeContainer container, String barcode) throws TapeCartridgeServiceException {
		try {
			container = gr.reattach(container);
			TapeLibrary library = gr.reattach(container.getLibrary());
			// Defaults for a cartridge first seen by barcode: state NEW, stateInfo OK, status
			// ONLINE, and the library's location and default media pool.
			TapeCartridge cartridge = new TapeCartridge()
				.setName(barcode)
				.setBarcode(barcode)
				.setDevice(library)
				.setLocation(library.getLocation())
				.setMediaPool(library.getDefaultMediaPool())
				.setState(TapeCartridge.TAPE_CARTRIDGE_STATE.NEW)
				.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
				.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
				.setAdded(new DateTime())
				.setUpdated(new DateTime())
				.setPreviousContainerVid(InventoryTypeService.toVid(container));
			cartridge = gr.save(cartridge);
			container.setInsertedCartridge(cartridge);
			gr.saveAndFlush(container);
			alerter.l7info(Options.prefixedBy(library, container), "services.tape.library.discover.new.cartridge.created", barcode, cartridge.toString());
			return cartridge;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	@Transactional(readOnly = false)
	public TapeCartridge insertCartridgeIntoContainer(TapeCartridge cartridge, String barcode, TapeLibraryCartridgeContainer container, TapeLibraryCartridgeContainer previousContainer) {
		cartridge = gr.reattach(cartridge);
		cartridge.setDevice(container.getLibrary());
		cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
		// The stored name is kept. Only an empty persisted name is replaced, by the barcode, or by
		// the UUID when the barcode is empty.
		if (org.apache.commons.lang3.StringUtils.isEmpty(cartridge.getPersistedName())) {
			cartridge.setName(org.apache.commons.lang3.StringUtils.defaultIfEmpty(barcode, cartridge.getUuid()));
		}
		// The barcode is always overwritten, even with null.
		cartridge.setBarcode(barcode);

		// A null previousContainer clears the stored previous container vid.
		cartridge.setPreviousContainerVid(previousContainer == null ? null : InventoryTypeService.toVid(previousContainer));
		cartridge.setUpdated(new DateTime());
		cartridge = gr.save(cartridge);
		// Insert to another container
		container.setInsertedCartridge(cartridge);
		
		gr.save(container);
		return cartridge;
	}



	/**
	 * Clean up cartridges of the library that no longer stay in any slot or drive: identifiable ones are
	 * marked as offline, the others are removed
	 * @param tapeLibrary tape library with another inventory containers with cartridges
	 * @throws TapeCartridgeServiceException error
	 */
	@Transactional(readOnly = false)
	public void cleanCartridgesWithoutStayInContainer(TapeLibrary tapeLibrary) throws TapeCartridgeServiceException {
		try {
			tapeLibrary = gr.reattach(tapeLibrary);
			TapeLocation defaultOfflineLocation = tapeLibrary.getDefaultOfflineLocation() == null ? null : gr.reattach(tapeLibrary.getDefaultOfflineLocation());


			List<TapeCartridge> cartridges = tapeCartridgeService.getByDevice(tapeLibrary);
			List<TapeCartridge> offlineCartridges = new ArrayList<>();
			List<TapeCartridge> removedCartridges = new ArrayList<>();
			for (TapeCartridge cartridge : cartridges) {
				// A reference to either a slot or a drive is enough to keep the cartridge.
				if ((cartridge.getLibrarySlot() != null) || (cartridge.getLibraryDrive() != null)) {
					// those cartridges don't need to clean > just keep it
					continue;
				}
				// Cartridges that can be identified are kept as offline. The rest are removed.
				if (tapeCartridgeService.canIdentify(cartridge)) {
					offlineCartridges.add(cartridge);
				} else {
					removedCartridges.add(cartridge);
				}
			}

			// Both calls receive the library's default offline location, which is null when the
			// library has none.
			tapeCartridgeService.markCartridgesAsOffline(offlineCartridges, defaultOfflineLocation);
			tapeCartridgeService.removeCartridges(removedCartridges, defaultOfflineLocation);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}

	}


	@Transactional(readOnly = false)
	public TapeCartridge updateCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge, boolean keepAlarms) throws TapeCartridgeServiceException {
		return syncCartridgeHeader(cartridge, pluginCartridge, keepAlarms);
	}

	@Transactional(readOnly = false)
	public TapeCartridge updateCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge) throws TapeCartridgeServiceException {
		return syncCartridgeHeader(cartridge, pluginCartridge, false);
	}

	/**
	 * Synchronize cartridge header from plugin cartridge.
	 *
	 * NO_MEDIUM is checked before the normal flow: keep known identity fields, do not clear
	 * alarms, raise an info-level notice, and save without changing the state.
	 */
	private TapeCartridge syncCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge, boolean keepAlarms) throws TapeCartridgeServiceException {
		try {
			cartridge = gr.reattach(cartridge);
			// The order of these checks matters. NO_MEDIUM comes first, then UNKNOWN content, then
			// UNREADABLE. An unreadable identity whose content is also UNKNOWN therefore takes the
			// UNKNOWN branch and raises EventError200, not EventError481.
			if (isNoMedium(pluginCartridge)) {
				// No cartridge/medium present — not an error, just report and save as-is
				alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.discover.no.medium", StringUtils.toString(cartridge));
				// No field other than the block size is changed.
				backfillBlockSize(cartridge);
				return gr.save(cartridge);
			}
			if (pluginCartridge.getContent() == TapeConstants.TAPE_CARTRIDGE_CONTENT.UNKNOWN) {
				TapeDevice assignedDevice = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
				if (assignedDevice != null) {
					alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError200(assignedDevice, cartridge));
				}
				// Identity-unreadable keeps the last known DB contents only when available;
				// a transient unreadable medium can be unknown before we ever learned contents.
				if (!isIdentityUnreadable(pluginCartridge) || cartridge.getContents() == null) {
					// Example: outcome UNREADABLE with stored contents SUPPORTED keeps SUPPORTED.
					// UNREADABLE with stored contents null sets UNKNOWN. Any readable outcome
					// overwrites contents with UNKNOWN.
					cartridge.setContents(DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent()));
				}
				cartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
				backfillBlockSize(cartridge);
				return gr.save(cartridge);
			}
			// This is reached only when the content is not UNKNOWN. UUID, contents and state are
			// left untouched, so the last known identity survives.
			if (isIdentityUnreadable(pluginCartridge)) {
				// Identity unreadable — non-NO_MEDIUM failure: preserve known identity, warn, set WARNING state.
				alerter.l7warn(Options.prefixedBy(cartridge), "services.tape.cartridge.discover.identity.unreadable", StringUtils.toString(cartridge));
				TapeDevice assignedDevice = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
				if (assignedDevice != null) {
					alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError481(assignedDevice, cartridge));
				}
				cartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
				backfillBlockSize(cartridge);
				return gr.save(cartridge);
			}
			// Both checks throw TapeCartridgeDiffIdentifierException before any field is changed.
			// A mismatch therefore never overwrites the stored UUIDs.
			checkUuid(cartridge, pluginCartridge);
			// If previous_uuid is defined in the DB, it must match the physical value.
			checkPreviousUuid(cartridge, pluginCartridge);
			TapeCartridge.TAPE_CARTRIDGE_CONTENTS content = null;
			TapeCartridge.TAPE_CARTRIDGE_STATE state = null;

			// supported contents in the database are kept regardless of the plugin cartridge content
			if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED == cartridge.getContents()) {
				// keep from old version of the database
				content = cartridge.getContents();
				// keep from old version of the database
				state = cartridge.getState();
				if (TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED != pluginCartridge.getContent()) {
					alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.discover.diff.contents", pluginCartridge.getContent(), StringUtils.toString(cartridge));
				}
			} else {
				// Content must change ALWAYS !!!
				content = DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent());
				// Keep scan state backup and etc...
				state = getStateByPluginContentType(pluginCartridge.getContent());
			}

			// The UUID is always taken from the plugin here. checkUuid has already made sure it
			// equals the stored one, or that no UUID was stored.
			cartridge.setUuid(pluginCartridge.getIdentifier().getUuid())
				.setPreviousUuid(pluginCartridge.getIdentifier().getPreviousUuid())
				.setType(convertCartridgeType(cartridge.getBarcode(), pluginCartridge.getAccessType()))
				.setContents(content)
				.setState(state)
				.setUpdated(DatetimeUtils.getCurrentDatetime());
			// If the capacity is zero or negative, the stored capacity and free space stay as they
			// are.
			if (pluginCartridge.getCapacity() > 0) {
				// sync cartridge capacity and free space only for physically supported virtual size
				cartridge
					.setCapacity(pluginCartridge.getCapacity())
					.setFreeSpace(pluginCartridge.getFreeSpace());
			}
			backfillBlockSize(cartridge);
			// With keepAlarms false, stateInfo is reset to OK and every alarm is cleared. With
			// keepAlarms true, stateInfo is not touched and only EventError200 is cleared.
			if (!keepAlarms) {
				cartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK);
				alerter.clearAlarmsForItem(cartridge);
			} else {
				// Typically discover is not able to resolve identity because tape is empty or
				// needs real tape plugin and the user will be prompted about this state
				// and must unload tapes manually. In other words we will not remove
				// EventError200 alarm until state will not be changed
				alerter.clearAlarmsForItem(cartridge, EventError200.class);
			}
			return gr.save(cartridge);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	private boolean isIdentityUnreadable(PluginTapeCartridge pluginCartridge) {
		return TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE == pluginCartridge.getIdentityReadOutcome();
	}

	private boolean isNoMedium(PluginTapeCartridge pluginCartridge) {
		return TapeConstants.IDENTITY_READ_OUTCOME.NO_MEDIUM == pluginCartridge.getIdentityReadOutcome();
	}

	/**
	 * Clears the identity-unreadable alarm for the given cartridge.
	 * @param cartridge affected cartridge
	 */
	public void clearIdentityUnreadableAlarm(TapeCartridge cartridge) {
		alerter.clearAlarmsForItem(cartridge, EventError481.class);
	}

	/**
	 * Backfill block size from cartridge device if not provided.
	 * @param cartridge cartridge to update
	 */
	private void backfillBlockSize(TapeCartridge cartridge) {
		// A block size that is already set is never replaced. With no device, it stays null.
		if (cartridge.getBlockSize() == null) {
			TapeDevice tapeDevice = gr.reattach(cartridge.getDevice());
			if (tapeDevice != null) {
				cartridge.setBlockSize(tapeDevice.getBlockSize());
			}
		}
	}

	/**
	 * Checks equality of uuid between tape cartridge in DB and physical cartridge
	 * When cartridge is physically written but uuid doesn't exist in database then force set uuid from physical information
	 * @param tapeCartridge tape cartridge from database
	 * @param pluginCartridge physical cartridge from tape plugin
	 * @throws TapeCartridgeDiffIdentifierException does not throw when uuid is the same or tape cartridge without uuid
	 */
	private void checkUuid(TapeCartridge tapeCartridge, PluginTapeCartridge pluginCartridge) throws TapeCartridgeDiffIdentifierException {
		String physicalUuid = pluginCartridge.getIdentifier().getUuid();
		String dbUuid = tapeCartridge.getUuid();
		// Skip logical check when cartridge's UUID is not defined but tape label is physically written
		if ((dbUuid == null && physicalUuid != null)) {
			return;
		// UUIDs are different
		} else if (!org.apache.commons.lang3.StringUtils.equals(dbUuid, physicalUuid)) {
			alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.discover.diff.uuid", physicalUuid, StringUtils.toString(tapeCartridge));
			throw new TapeCartridgeDiffIdentifierException(Lang.get("services.tape.reason.diff.uuid"));
		}
	}

	/**
	 * Only if both of following cartridge's identifiers (UUID and previous UUID) are stored in DB,
	 * it must be verified that previous UUID from physical cartridge and from stored UUID matches,
	 * otherwise exception is thrown.
	 * @param tapeCartridge tape cartridge from DB
	 * @param pluginCartridge plugin cartridge from tape library
	 * @throws TapeCartridgeDiffIdentifierException UUID and previous UUID of tape cartridge don't match and DB values will not be overwritten
	 */
	private void checkPreviousUuid(TapeCartridge tapeCartridge, PluginTapeCartridge pluginCartridge)  throws TapeCartridgeDiffIdentifierException {
		// defaultString turns null into "", so null and empty compare equal. A stored previous
		// UUID with a physical null still counts as a mismatch.
		String physicalPrevUuid = org.apache.commons.lang3.StringUtils.defaultString(pluginCartridge.getIdentifier().getPreviousUuid());
		String databasePrevUuid = org.apache.commons.lang3.StringUtils.defaultString(tapeCartridge.getPreviousUuid());
		// either UUID or previous UUID is not stored in DB -> previous UUID can't be verified
		if (org.apache.commons.lang3.StringUtils.isEmpty(tapeCartridge.getUuid()) || databasePrevUuid.isEmpty()) {
			return;
		}
		// no overwriting of previous UUID when it doesn't match value from physical cartridge
		else if (!databasePrevUuid.equals(physicalPrevUuid)) {
			alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.discover.diff.prev.uuid", physicalPrevUuid, StringUtils.toString(tapeCartridge));
			throw new TapeCartridgeDiffIdentifierException(Lang.get("services.tape.reason.diff.prev.uuid"));
		}
	}


	/**
	 * Marks the cartridge as inaccessible after its identifiers did not match, unless the identity
	 * was unreadable or no medium was present.
	 * If the physical identity is verified but differs from the stored identity, the tape backups
	 * of the cartridge are marked as NOT_FOUND.
	 *
	 * @param cartridge cartridge from the database
	 * @param pluginCartridge physical cartridge from tape plugin
	 */
	private void updateCartridgeStateInCaseDiffIdentifier(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge) {
		try {
			// For UNREADABLE and NO_MEDIUM the stored state is left as it is. Any other outcome
			// marks the cartridge INACCESSIBLE.
			if (TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE == pluginCartridge.getIdentityReadOutcome() || isNoMedium(pluginCartridge)) {
				return;
			}
			cartridge = gr.reattach(cartridge);
			cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE);
			// Backups are marked NOT_FOUND only for VERIFIED_ID with two non-empty UUIDs that
			// differ. A verified read against a cartridge with no stored UUID leaves the backups
			// alone.
			if (!isVerifiedDifferentIdentity(cartridge, pluginCartridge)) {
				return;
			}
			tapeBackupService.updateTapeBackupStateInTapeCartridge(cartridge, Savepoint.CHECK_STATE.NOT_FOUND);
		} catch (Throwable t) {
			// Errors are only reported here, so the caller still throws its
			// TapeCartridgeDiffIdentifierException.
			alerter.error(t);
		}
	}

	/**
	 * Returns true when the physical identity was verified and its UUID differs from the UUID
	 * stored for the cartridge.
	 */
	private boolean isVerifiedDifferentIdentity(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge) {
		if (TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID != pluginCartridge.getIdentityReadOutcome()) {
			return false;
		}
		String physicalUuid = pluginCartridge.getIdentifier() == null ? null : pluginCartridge.getIdentifier().getUuid();
		return org.apache.commons.lang3.StringUtils.isNotEmpty(physicalUuid)
				&& org.apache.commons.lang3.StringUtils.isNotEmpty(cartridge.getUuid())
				&& !org.apache.commons.lang3.StringUtils.equals(cartridge.getUuid(), physicalUuid);
	}

	/**
	 * Check and update discovered cartridges before scanning process.
	 * @param device tape device
	 * @param drive tape drive with mounted cartridge
	 * @param cartridge tape cartridge
	 * @param pCartridge physical tape cartridge identifiers
	 * @throws TapeServiceException empty or corrupted recognized cartridge
	 * @throws TapeCartridgeDuplicatedException duplicated cartridge identifier (barcode, uuid)
	 * @throws TapeCartridgeDiffIdentifierException physical identifier not match with database identifier
	 */
	public TapeCartridge checkAndUpdateBeforeScanning(TapeDevice device, Drive drive, TapeCartridge cartridge, PluginTapeCartridge pCartridge)
			throws TapeServiceException, TapeCartridgeDuplicatedException, TapeCartridgeDiffIdentifierException {
		// A null plugin cartridge or a null identifier also counts as an empty drive.
		if(isEmptyDrive(pCartridge)){
			alerter.l7info(Options.prefixedBy(device, drive, cartridge), "services.tape.cartridge.scan.getdriveinfo.empty");
			throw new TapeServiceException(Lang.get("services.tape.reason.scan.empty.drive"));
		}
		if (isIdentityUnreadable(pCartridge)) {
			// Degradable state — preserve known identity (keep alarms)
			// and throw so the scan is aborted.
			updateCartridgeHeader(cartridge, pCartridge, true);
			alerter.l7info(Options.prefixedBy(device, drive, cartridge), "services.tape.cartridge.scan.identity.unreadable");
			throw new TapeServiceException(Lang.get("services.tape.reason.scan.identity.unreadable"));
		}
		// isEmptyDrive returned false, so the identifier is non-null here.
		String physicalCartridgeUuid = pCartridge.getIdentifier().getUuid();
		// An empty physical UUID skips both ownership checks.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(physicalCartridgeUuid)) {
			checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, drive, physicalCartridgeUuid, null);
			checkIdentityNotOwnedByAnotherCartridge(drive, cartridge, physicalCartridgeUuid);
		}
		// A mismatch of identifiers marks the cartridge and is reported as TapeCartridgeDiffIdentifierException
		TapeCartridge tapeCartridge;
		try {
			// This is a call on this, so Spring's proxy-based @Transactional on
			// updateCartridgeHeader is not applied here. The work runs in whatever transaction the
			// caller already has.
			tapeCartridge = updateCartridgeHeader(cartridge, pCartridge, true);
		} catch(Throwable t) {
			// updateCartridgeHeader wraps every failure in TapeCartridgeServiceException, so an
			// identifier mismatch from checkUuid or checkPreviousUuid shows up only as the direct
			// cause. If another wrapping layer is added in between, this test no longer matches
			// and the mismatch is rethrown as a generic failure.
			if (t.getCause() instanceof TapeCartridgeDiffIdentifierException) {
				updateCartridgeStateInCaseDiffIdentifier(cartridge, pCartridge);
				throw new TapeCartridgeDiffIdentifierException(t.getCause().getMessage());
			} else {
				throw t;
			}
		}
		return tapeCartridge;
	}

	/**
	 * Ensures that a cartridge without a stored UUID does not take over a UUID that already
	 * belongs to another cartridge.
	 */
	private void checkIdentityNotOwnedByAnotherCartridge(Drive drive, TapeCartridge cartridge, String physicalUuid) throws TapeCartridgeDuplicatedException, TapeServiceException {
		// A cartridge that already has a UUID is covered by checkUuid during the header update.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(cartridge.getUuid())) {
			return;
		}
		TapeCartridge owner = tapeCartridgeService.getByUuid(physicalUuid);
		if (owner != null && !owner.getId().equals(cartridge.getId())) {
			alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.identity.owned.by.other", physicalUuid, StringUtils.toString(owner));
			// The second container is where the owning cartridge currently is.
			throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.UUID, drive, tapeService.getCartridgeCurrentLocation(owner));
		}
	}

	/**
	 * Fails when the scanned cartridge reports no medium or an unreadable identity.
	 *
	 * @param device tape device that holds the medium
	 * @param drive drive with the medium
	 * @param cartridge stored cartridge (may be null)
	 * @param scanned plugin-side identity snapshot
	 * @throws TapeServiceException when NO_MEDIUM or an unreadable identity is present
	 */
	public void checkScannedCartridgeWasRead(TapeDevice device, Drive drive, TapeCartridge cartridge, @N PluginTapeCartridge scanned) throws TapeServiceException {
		// A null snapshot passes here, while isEmptyDrive treats null as an empty drive.
		if (scanned != null && isNoMedium(scanned)) {
			alerter.l7info(Options.prefixedBy(device, drive, cartridge), "services.tape.cartridge.scan.getdriveinfo.empty");
			throw new TapeServiceException(Lang.get("services.tape.reason.scan.empty.drive"));
		}
		if (scanned != null && isIdentityUnreadable(scanned)) {
			alerter.l7info(Options.prefixedBy(device, drive, cartridge), "services.tape.cartridge.scan.identity.unreadable");
			throw new TapeServiceException(Lang.get("services.tape.reason.scan.identity.unreadable"));
		}
	}


	/**
	 * Checks if a drive is empty based on the provided scanned tape cartridge.
	 *
	 * @param cartridge The scanned tape cartridge to check.
	 * @return True if the drive is considered empty, false otherwise.
	 */
	public boolean isEmptyDrive(@N PluginTapeCartridge cartridge) {
		if(cartridge == null){
			return true;
		}

		PluginTapeCartridgeIdentifier identifier = cartridge.getIdentifier();
		if (identifier == null) {
			return true;
		}
		// Any single non-null field means the drive is not empty. Capacity is not considered.
		return cartridge.getContent() == null
			&& cartridge.getAccessType() == null
			&& identifier.getUuid() == null
			&& identifier.getBarcode() == null
			&& identifier.getPreviousUuid() == null;

	}


	/**
	 * Create cartridge from DB when barcode is not defined in tape library or cartridge always stay in container
	 * @param drive tape drive
	 * @param pluginCartridge plugin tape cartridge
	 * @throws TapeCartridgeServiceException error
	 */
	@Transactional(readOnly = false)
	public TapeCartridge createNewInTapeDrive(TapeDrive drive, @N PluginTapeCartridge pluginCartridge) throws TapeCartridgeServiceException {
		try {
			drive = gr.reattach(drive);
			TapeCartridge newCartridge = null;
			if(pluginCartridge!=null){
				 // When a plugin cartridge is given, it must carry an identifier. getBarcode
				 // tolerates a missing one, but this chain does not.
				 newCartridge = new TapeCartridge()
				.setUuid(pluginCartridge.getIdentifier().getUuid())
				.setPreviousUuid(pluginCartridge.getIdentifier().getPreviousUuid())
				.setType(convertCartridgeType(getBarcode(pluginCartridge), pluginCartridge.getAccessType()))
				.setContents(DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent()))
				.setState(getStateByPluginContentType(pluginCartridge.getContent()))
				.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
				.setCapacity(pluginCartridge.getCapacity())
				.setFreeSpace(pluginCartridge.getFreeSpace());
			}else{
				// Without plugin data the cartridge is NEW with ERROR, and it has no UUID, so the
				// name and barcode below end up null.
				newCartridge = new TapeCartridge()
						.setState(TapeCartridge.TAPE_CARTRIDGE_STATE.NEW)
						.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR);
			}
			newCartridge.setDevice(drive)
				.setBlockSize(drive.getBlockSize())
				.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
				.setLocation(drive.getLocation())
				.setMediaPool(drive.getDefaultMediaPool())
				.setAdded(new DateTime());
			// name is taken from the barcode, or from the uuid when there is no barcode
			String barcode = getBarcode(pluginCartridge);
			newCartridge.setBarcode(barcode)
				.setName(org.apache.commons.lang3.StringUtils.isEmpty(barcode) ? newCartridge.getUuid() : barcode);
			// The cartridge is saved before the alarm so that the event refers to the stored
			// cartridge. The WARNING state is then saved again.
			newCartridge = gr.save(newCartridge);
			// Only UNKNOWN contents raise the alarm. Null contents, from a missing plugin
			// cartridge, do not.
			if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN == newCartridge.getContents()) {
				alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError200(drive, newCartridge));
				newCartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
				newCartridge = gr.save(newCartridge);
			}
			return newCartridge;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}



	private boolean detectCleaningCartridge(String barcode) {
		if (barcode != null) {
			boolean isStartWith = com.company.product.services.tape.TapeConstants.CLEANING_CARTRIDGE_BARCODE_PREFIX.stream().anyMatch(barcode::startsWith);
			boolean isEndWith = com.company.product.services.tape.TapeConstants.CLEANING_CARTRIDGE_BARCODE_SUFFIX.stream().anyMatch(barcode::endsWith);
			// A barcode counts as a cleaning cartridge only when it matches both a listed prefix
			// and a listed suffix.
			return isStartWith && isEndWith;
		} else {
			return false;
		}
	}

	private TapeCartridge.TAPE_CARTRIDGE_TYPE convertCartridgeType(String barcode, TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType) {
		// Cleaning detection by barcode takes precedence over the reported access type. A null
		// barcode falls through to the access type.
		if (detectCleaningCartridge(barcode)) {
			return TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING;
		} else {
			return DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_TYPE.class, accessType);
		}
	}

	/**
	 * Update cartridge by plugin cartridge when cartridge in the tape drive
	 * Tape drive is assumed as a new location
	 * Setup uuid, previousUuid, element state, alert and error state
	 * @param cartridge physical or database tape cartridge
	 * @param drive assigned tape drive
	 * @param pluginTapeCartridge plugin cartridge (tape information from specific manufacturer)
	 * @return updated cartridge
	 * @throws TapeCartridgeServiceException error
	 */
	@Transactional(readOnly = false)
	public TapeCartridge updateCartridgeByStayInTapeDrive(@NN TapeCartridge cartridge, @NN TapeDrive drive, PluginTapeCartridge pluginTapeCartridge) throws TapeCartridgeServiceException {
		try {
			cartridge = gr.reattach(cartridge);
			drive = gr.reattach(drive);
			// The cartridge is detached from its previous container, then reattached before the
			// header sync.
			tapeCartridgeService.ejectCartridgeOutContainer(cartridge);
			cartridge = gr.reattach(cartridge);
			// Alarms are not kept here, so the sync clears all alarms and sets stateInfo OK when
			// the identifiers match.
			cartridge = updateCartridgeHeader(cartridge, pluginTapeCartridge);
			cartridge.setDevice(drive).setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
				.setUpdated(DatetimeUtils.getCurrentDatetime());
			// setup new location from the tape drive
			cartridge.setLocation(drive.getLocation());
			return gr.save(cartridge);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Convert content type to tape cartridge element state
	 * @param content plugin cartridge content, NEW state when null
	 * @return state
	 */
	private TapeCartridge.TAPE_CARTRIDGE_STATE getStateByPluginContentType(TapeConstants.TAPE_CARTRIDGE_CONTENT content) {
		if(content == null){
			return TapeCartridge.TAPE_CARTRIDGE_STATE.NEW;
		}
		// EMPTY becomes AVAILABLE, ALIEN becomes ALIEN_DATA, SUPPORTED becomes BACKUP_OLD, and
		// UNKNOWN stays UNKNOWN.
		switch (content) {
			case EMPTY:
				return TapeCartridge.TAPE_CARTRIDGE_STATE.AVAILABLE;
			case ALIEN:
				return TapeCartridge.TAPE_CARTRIDGE_STATE.ALIEN_DATA;
			case SUPPORTED:
				return TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_OLD;
			case UNKNOWN:
				return TapeCartridge.TAPE_CARTRIDGE_STATE.UNKNOWN;
		}
		// This is reached only for a content constant that the switch does not list.
		throw new FeatureNotSupportedException("unsupported content: " + content);
	}

	/**
	 * This returns null for a missing cartridge or a missing identifier, so callers can pass null.
	 */
	private String getBarcode(PluginTapeCartridge pluginTapeCartridge) {
		if (pluginTapeCartridge !=null && pluginTapeCartridge.getIdentifier() != null) {
			return pluginTapeCartridge.getIdentifier().getBarcode();
		} else {
			return null;
		}
	}
}
