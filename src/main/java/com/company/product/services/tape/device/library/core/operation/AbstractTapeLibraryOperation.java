/*
 * Runs the library-level tape operations: it attaches, adds, detaches and refreshes a library
 * through its plugin service, and discovers which cartridges sit in its drives and slots. Each
 * entry point gets a plugin service and a slot listing (library info or attach response),
 * reconciles the stored slots with that listing, then hands over to doDiscoverCartridgesInLibrary.
 * That method runs the barcode checks, then queues one worker task per drive cartridge and, in
 * full discovery, one per slot cartridge. The tasks share a pool of free drive indices, a
 * stuck-drive counter and a first-failure holder, and they hold exclusive container locks that
 * they release themselves. After every task has been joined, the first fatal failure is rethrown,
 * or full discovery loads cartridges back into the drives they were taken from.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeRequest;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeResponse;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryExceptionProcessingService;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryPluginService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveEmptyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.TaskFuture;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses get the attach, add, detach and discovery steps as protected methods. The fields gr,
 * alerter, tapeService, lockService, tapeCartridgeService and tapeCartridgeDiscoverService are
 * used here but not declared here, so they come from the superclass chain. Discovery queues work
 * on other threads, so the instance state that the tasks share is either the LOCK monitor or local
 * objects captured by the task lambdas.
 */
public abstract class AbstractTapeLibraryOperation extends AbstractTapeDeviceOperation {
    
    /**
     * Monitor held by both discoverCartridgeInDrive and discoverCartridgeInSlot around the
     * duplicate-UUID check, the lookup by UUID and the rebinding of records. Within one instance,
     * two parallel discovery tasks that read the same medium UUID therefore cannot both decide the
     * UUID is unknown and bind it to two cartridge records.
     */
    private final Object LOCK = new Object();
    
    /**
     * Executor that runs the per-drive and per-slot discovery tasks queued by
     * doDiscoverCartridgesInLibrary; it may reject a task, and the callers release that task's
     * locks when it does.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    protected AuthenticationService authenticationService;

    @Autowired
    protected TapeLibraryService tapeLibraryService;

    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;
    
    @Autowired
    protected TapeLibraryPluginService tapeLibraryPluginService;

    /**
     * Used to load slot cartridges into a drive for header reading and to load cartridges back
     * into their previous drive once full discovery ends.
     */
    @Autowired
    protected LoadTapeCartridgeOperation loadTapeCartridgeOperation;
    
    /**
     * Used to unload a drive after its header has been read, and by the recovery path that empties
     * a drive left loaded after a failure.
     */
    @Autowired
    protected UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;

    @Autowired
    protected ChangeSlotTapeCartridgeOperation changeSlotTapeCartridgeOperation;

    @Autowired
    protected TapeLibraryExceptionProcessingService tapeLibraryExceptionProcessingService;

    /** Time between heartbeat alerts for long-running discovery tasks (see awaitDiscoveryTasks). */
    private static final long DISCOVERY_TASK_JOIN_HEARTBEAT_SECONDS = 300;


    /**
     * Builds an alert whose title is chosen by the pending change: create and recreate share one
     * title key, a change has its own, and NONE has a third. Any other status throws
     * FeatureNotSupportedException before an alert is attached, so adding a status value needs a
     * case here.
     */
    protected void createAlert(TapeLibrary library, StateInfo.CHANGE_STATUS changeStatus, String reason) {
        final String title;
        switch (changeStatus) {
            case CREATE_PENDING:
            case RECREATE_PENDING:
                title = "services.tape.library.alert.title1";
                break;
            case CHANGE_PENDING:
                title = "services.tape.library.alert.title2";
                break;
            case NONE:
                title = "services.tape.library.alert.title3";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status " + changeStatus);
        }
        // The alert text is the library name, ": " and the localized title, for example "Lib1:
        // <title>", with the caller's reason as its detail.
        Alert alert = new Alert(0L, library.getName() + ": " + Lang.get(title), reason);
        tapeLibraryService.attachAlert(library, alert);
    }

    /**
     * Refresh entry point. It fails at once when the device configuration changed on refresh, then
     * asks the plugin for library info, reconciles slots and discovers cartridges. Progress goes
     * 10, 20, 30, and discovery gets the 30–100 span. Model values (useDesiredValues false) and
     * the REFRESH error action are used throughout.
     */
    protected void discoverTapeLibrary(TapeLibrary library, boolean isFullDiscover, ProgressListener progressListener) throws Throwable {
        library = gr.reattach(library);
        progressListener.report(10);
        // This check runs before any plugin call, so a changed configuration stops the refresh
        // without touching the device or the stored slots.
        if (tapeService.isConfigChangedOnRefresh(library.getId())) {
            throw new TapeException(Lang.get("services.tape.reason.device.config.changed")).setReason(TapeConstants.REASON.TAPE_DEVICE_CONFIG_CHANGED);
        }

        // The same plugin service instance serves the info request here and every drive-info, load
        // and unload call made later by the discovery tasks.
        final com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
                tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), false, true);
        final GetLibraryInfoRequest libraryInfoRequest = new GetLibraryInfoRequest();
        // The request carries the listener's report method, so the plugin's own progress goes
        // straight to this job's progress.
        libraryInfoRequest.setProgressListener(progressListener::report);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.get.info.request", library.toShortString());
        final GetLibraryInfoResponse libraryInfoResponse;
        try {
            libraryInfoResponse = pluginService.getLibraryInfo(libraryInfoRequest);
            // A response that is not OK is turned into an exception here, so the catch below sees
            // plugin-reported errors as well as thrown ones.
            tapeLibraryExceptionProcessingService.assertResponseOk(libraryInfoResponse);
        } catch (TapeException originalError) {
            //when the changer is visible but its drives are missing, report that as its own reason instead of the
            //generic "device not opened"
            if (originalError.getReason() == TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED
                    && tapeService.isChangerVisibleButDrivesMissing(library.getId())) {
                // The original error stays attached as the cause; only the reason changes to
                // TAPE_LIBRARY_DRIVES_UNAVAILABLE. Any other TapeException is rethrown unchanged
                // below.
                throw new TapeException(Lang.get("services.tape.reason.library.drives.unavailable"), originalError)
                        .setReason(TapeConstants.REASON.TAPE_LIBRARY_DRIVES_UNAVAILABLE);
            }
            throw originalError;
        }
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.get.info.response", StringUtils.toString(libraryInfoResponse));
        // The slot reconciliation below always runs before cartridge discovery. That way drive
        // unload targets and slot cartridges refer to slots that match the changer's current
        // layout.
        progressListener.report(20);

        //reconcile the persisted slots with the slots reported by the changer before discovery,
        //for both full and simple discovery
        handleChangedSlots(library, libraryInfoResponse, isFullDiscover);
        library = gr.reattach(library);
        progressListener.report(30);

        //discovering cartridges in library
        doDiscoverCartridgesInLibrary(isFullDiscover, library, libraryInfoResponse, pluginService,
                progressListener.withSpan(30, 100), false, ErrorInfoRequest.ACTION.REFRESH);
    }

    /**
    * Reconciles the persisted slot set with the slots physically visible in the changer, by slot identity (type +
    * index).
    *
    * <ul>
    *   <li>stale = stored slots with no physical slot of the same (type, index), plus duplicate (type, index)
    *       copies. They are locked exclusively first; if any of them is busy, the reconciliation fails.</li>
    *   <li>missing = physical slots with no stored slot of the same (type, index).</li>
    *   <li>stale slots are detached from library and inserted cartridge and removed, and missing slots are saved,
    *       in one GR write.</li>
    * </ul>
    */
    void handleChangedSlots(final TapeLibrary library, GetLibraryInfoResponse libraryInfoResponse, boolean isFullDiscover) throws Throwable {
        // Example: stored NORMAL 1, NORMAL 1, NORMAL 5, MAIL 1 and physical NORMAL 1, NORMAL 2,
        // MAIL 1. That gives stale = the second NORMAL 1 and NORMAL 5, and missing = NORMAL 2.
        final Collection<PluginTapeLibrarySlot> currentPhysicalSlots = libraryInfoResponse.getSlots();
        final List<TapeLibrarySlot> currentSlots = tapeLibraryService.getSlots(library, false);
        final List<TapeLibrarySlot> staleSlots = findStaleSlots(currentSlots, currentPhysicalSlots);
        final List<PluginTapeLibrarySlot> missingSlots = findMissingSlots(currentSlots, currentPhysicalSlots);
        // When the layouts already match, nothing is locked, logged or written, so a routine
        // refresh costs only the two lookups.
        if (staleSlots.isEmpty() && missingSlots.isEmpty()) {
            return;
        }

        alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.slots",
                CollectionUtils.toString(currentSlots));

        // The owner differs for full and simple discovery, and every lock taken during this
        // discovery run uses the same owner.
        final LockOwner lockOwner = getDiscoverLockOwner(isFullDiscover);
        // Every lock result is kept, whether granted or not, so the finally block releases each
        // one even when the loop stops early.
        final List<LockContainer> staleSlotLocks = new ArrayList<>();
        try {
            // Stale slots are locked one after another; the first slot that cannot be locked ends
            // the loop. Slots already locked are released in finally, and nothing has been written
            // yet, so the stored layout stays unchanged.
            for (TapeLibrarySlot slot : staleSlots) {
                final LockContainer lockSlot = tapeLibraryOperationService.lockExclusiveContainer(
                        slot, lockOwner, LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE);
                staleSlotLocks.add(lockSlot);
                if (lockSlot.notGranted()) {
                    //never rewrite a slot that is busy; report a busy state instead
                    alerter.l7warn(Options.prefixedBy(library, slot),
                            "services.tape.library.discover.slots.resync.busy", tapeService.getLockedExclusiveReason(slot));
                    // Failing here is the only way a busy slot is reported. The message carries
                    // the slot index and its resolved type, so a mail slot and a normal slot with
                    // the same index can be told apart.
                    throw new TapeLibraryServiceException(new TapeException(
                            Lang.get("services.tape.reason.slot.layout.busy", slot.getIndex(), toSlotType(slot))));
                }
            }

            // All changes are made in one write block: stale slots lose their library and
            // inserted-cartridge links, are removed and flushed, and only then are the missing
            // slots saved against the library.
            gr.write(() -> {
                staleSlots.forEach(staleSlot -> {
                    staleSlot.setLibrary(null);
                    //a slot vanishing from the device cannot keep a cartridge association: detach it too
                    staleSlot.setInsertedCartridge(null);
                });
                //remove the detached slots and flush before saving the missing ones
                if (!staleSlots.isEmpty()) {
                    // Removal and flush happen before saveSlots. Otherwise a stale slot and a
                    // newly saved slot with the same type and index would both exist at the moment
                    // of the save.
                    gr.removeAndFlush(staleSlots);
                }

                final TapeLibrary localLibrary = gr.reattach(library);

                // New slots are saved with the desired flag false, so reconciliation only ever
                // adds model slots.
                tapeLibraryService.saveSlots(missingSlots, localLibrary, false);
            });

            alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.slots.resync",
                    CollectionUtils.toString(staleSlots), CollectionUtils.toString(missingSlots));
        } finally {
            // Runs on success and on failure, and passes every collected container to unlock,
            // including one that was not granted.
            staleSlotLocks.forEach(lockService::unlock);
        }
    }

    /**
    * Returns persisted slots that vanished from the changer or duplicate (type, index) copies. Identity is
    * (slot type, slot index), so mail and normal slots with the same index are different slots.
    */
    static List<TapeLibrarySlot> findStaleSlots(Collection<TapeLibrarySlot> storedSlots, Collection<PluginTapeLibrarySlot> physicalSlots) {
        // Plugin slot types are converted to model types first, so stored and physical keys
        // compare as (model type, index) pairs.
        final Set<Map.Entry<TapeLibrarySlot.TYPE, Integer>> physicalKeys = physicalSlots.stream()
                .map(AbstractTapeLibraryOperation::toSlotKey)
                .collect(Collectors.toSet());

        // Holds the keys already kept. The first stored slot with a present key is kept, and any
        // later stored slot with the same key counts as stale, so which copy survives follows the
        // iteration order of storedSlots.
        final Set<Map.Entry<TapeLibrarySlot.TYPE, Integer>> keptKeys = new HashSet<>();
        final List<TapeLibrarySlot> staleSlots = new ArrayList<>();
        for (TapeLibrarySlot slot : storedSlots) {
            // toSlotType is used rather than getType, so a stored slot with no type still matches
            // the physical slot of its class's type.
            final Map.Entry<TapeLibrarySlot.TYPE, Integer> key = Map.entry(toSlotType(slot), slot.getIndex());
            //physically present AND not a duplicate copy of an already kept slot
            if (physicalKeys.contains(key) && keptKeys.add(key)) {
                continue;
            }
            staleSlots.add(slot);
        }
        return staleSlots;
    }

    /**
    * Returns physical slots that have no persisted slot of the same (type, index) identity. Physical duplicate
    * copies are treated as one missing slot.
    */
    static List<PluginTapeLibrarySlot> findMissingSlots(Collection<TapeLibrarySlot> storedSlots, Collection<PluginTapeLibrarySlot> physicalSlots) {
        // The set is built explicitly as a HashSet because the filter below adds to it; its only
        // other use is as a lookup.
        final Set<Map.Entry<TapeLibrarySlot.TYPE, Integer>> knownKeys = storedSlots.stream()
                .map(slot -> Map.entry(toSlotType(slot), slot.getIndex()))
                .collect(Collectors.toCollection(HashSet::new));
        // add returns false for a key already known or already seen. Example: stored {NORMAL 1},
        // physical NORMAL 1, NORMAL 2, NORMAL 2 gives [NORMAL 2], once.
        return physicalSlots.stream()
                .filter(physicalSlot -> knownKeys.add(toSlotKey(physicalSlot)))
                .collect(Collectors.toList());
    }

    //a stored slot without a type is typed by its entity class
    private static TapeLibrarySlot.TYPE toSlotType(TapeLibrarySlot slot) {
        // The slot's own type wins; the class is only the fallback.
        if (slot.getType() != null) {
            return slot.getType();
        }
        // A TapeLibraryMailSlot instance maps to MAIL_SLOT, any other class to NORMAL_SLOT, so
        // untyped stored slots still get a key.
        return slot instanceof TapeLibraryMailSlot ? TapeLibrarySlot.TYPE.MAIL_SLOT : TapeLibrarySlot.TYPE.NORMAL_SLOT;
    }

    private static Map.Entry<TapeLibrarySlot.TYPE, Integer> toSlotKey(PluginTapeLibrarySlot physicalSlot) {
        // The plugin slot type goes through DtoHelperService.convertTo, which makes its key
        // comparable with keys built from stored slots by toSlotType.
        return Map.entry(DtoHelperService.convertTo(TapeLibrarySlot.TYPE.class,
                physicalSlot.getType()), physicalSlot.getIndex());
    }

    /**
    * Free normal-slot candidates for cartridges unloaded from drives: changer-visible NORMAL_SLOTs whose index
    * is neither occupied nor already taken by this discovery batch, in ascending index order, without duplicates.
    */
    static List<Integer> freeNormalSlotCandidates(Collection<PluginTapeLibrarySlot> physicalSlots,
            Collection<Integer> occupiedSlotIndices, Collection<Integer> lockedSlotIndices) {
        // Example: physical NORMAL 3, 1, 2, 1 and MAIL 4, occupied {2}, locked [3] gives [1]. The
        // mail slot is dropped by type, 2 and 3 by the two index lists, and the duplicate 1 by
        // distinct after sorting.
        return physicalSlots.stream()
                .filter(slot -> slot.getType() == TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT)
                .map(PluginTapeLibrarySlot::getIndex)
                .filter(index -> !occupiedSlotIndices.contains(index) && !lockedSlotIndices.contains(index))
                .sorted()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Cartridge discovery shared by refresh, add and attach. It resolves cartridges by barcode
     * and, only when needed, reads tape headers: in drives for both modes, and in slots only for
     * full discovery. After all tasks are joined it rethrows the first fatal failure. In full mode
     * it then loads cartridges back into their previous drives.
     */
    private void doDiscoverCartridgesInLibrary(boolean isDiscoverFull, TapeLibrary library, GetLibraryInfoResponse libraryInfoResponse,
            com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService, ProgressListener progressListener,
            boolean useDesiredValues, ErrorInfoRequest.ACTION errorAction) throws Throwable {
        //discover and update cartridge details for the library and all aggregated containers (drives and slots)
        final LockOwner lockOwner = getDiscoverLockOwner(isDiscoverFull);
        // One reason is used for every lock in this batch, so the lock service can report why a
        // container is held by discovery.
        final LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE;

        //checking for duplicated barcode for same library before discover inserted/missing cartridge in the containers
        tapeCartridgeDiscoverService.checkDuplicatedBarcode(library, libraryInfoResponse, useDesiredValues);

        //discover cartridges by barcodes for inserted and missing cartridges
        final DiscoverCartridgesByBarcodeResponse processResponse = tapeCartridgeDiscoverService.discoverCartridgesByBarcodes(
                new DiscoverCartridgesByBarcodeRequest(library, libraryInfoResponse, useDesiredValues, lockOwner, lockReason));

        //cleaning inserted and not used cartridges
        tapeCartridgeDiscoverService.cleanCartridgesWithoutStayInContainer(library);

        // Simple discovery reads headers only for drive cartridges, so it stops when that list is
        // empty. Full discovery stops when the barcode step says nothing more is needed. On this
        // early return, neither 75 nor 100 is reported and the move-back step does not run.
        final boolean skipReadTapeHeader = (!isDiscoverFull && processResponse.getNeedDiscoveredDriveList().size() == 0) ||
                (isDiscoverFull && !processResponse.isNeedToDiscoverMore());

        if (skipReadTapeHeader) {
            //no cartridge header has to be read in drives or slots
            return;
        }

        // Drives come from the model, read with the caller's desired-values flag, and their count
        // is the ceiling for the stuck-drive counter used by the slot phase.
        final List<TapeLibraryDrive> drives = tapeLibraryService.getDrives(library, useDesiredValues);
        final int totalDriveSize = drives.size();
        // Indices the changer reports as loaded. A TreeSet keeps them ordered for the log and
        // compares by contents with modelOccupiedDrives below.
        final Set<Integer> occupiedDrives = new TreeSet<>(libraryInfoResponse.getOccupiedDrives().keySet());
        final Set<Integer> occupiedNormalSlots = new TreeSet<>(libraryInfoResponse.getOccupiedNormalSlots().keySet());
        final List<TapeCartridge> needDiscoveredDriveList = processResponse.getNeedDiscoveredDriveList();
        final List<TapeCartridge> needDiscoveredSlotList = processResponse.getNeedDiscoveredSlotList();
        // Starts as the model drives whose index the changer reports empty. It is a LinkedList so
        // the slot phase can take the head with getFirst and removeFirst, and each access during
        // the batch is made inside synchronized(freeDrives).
        final LinkedList<Integer> freeDrives = new LinkedList<>(drives.stream()
                .filter(d -> !occupiedDrives.contains(d.getIndex()))
                .mapToInt(TapeLibraryDrive::getIndex)
                .boxed()
                .collect(Collectors.toList()));

        // Log line pairing each drive index with its path, address and serial, separated by "; ",
        // for example "0 -> p a s/n x; 1 -> ...".
        final StringBuilder driveBinding = new StringBuilder();
        final Set<Integer> modelOccupiedDrives = new TreeSet<>();
        for (TapeLibraryDrive tapeDrive : drives) {
            if (driveBinding.length() > 0) {
                driveBinding.append("; ");
            }
            driveBinding.append(tapeDrive.getIndex()).append(" -> ")
                    .append(tapeDrive.getPath()).append(" ")
                    .append(tapeDrive.getAddress()).append(" s/n ")
                    .append(tapeDrive.getSerialNumber());
            if (tapeDrive.getInsertedCartridge() != null) {
                modelOccupiedDrives.add(tapeDrive.getIndex());
            }
        }
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.drive.binding",
                driveBinding.toString(), StringUtils.toString(occupiedDrives), StringUtils.toString(modelOccupiedDrives),
                StringUtils.toString(freeDrives), totalDriveSize);

        // A mismatch is only logged; discovery goes on with the changer's view for the free-drive
        // pool and the model's view for which cartridges need reading.
        if (!occupiedDrives.equals(modelOccupiedDrives)) {
            //drive occupancy reported by the changer differs from the model
            alerter.l7warn(Options.prefixedBy(library), "services.tape.library.discover.occupancy.mismatch",
                StringUtils.toString(occupiedDrives), StringUtils.toString(modelOccupiedDrives));
        }

        //warn when the library has no current changer
        try {
            // Diagnostic check only; any failure here is logged and ignored, so it cannot stop
            // discovery.
            if (tapeLibraryService.getChangers(library, false).isEmpty()) {
                alerter.l7warn(Options.prefixedBy(library), "services.tape.library.changer.no.current.generation");
            }
        } catch (Throwable t) {
            //diagnostic emission must never break discover
            alerter.error(t);
        }
        // Counts drives that cannot serve the slot phase: cleaning or unknown drives, busy drives,
        // and drives not returned to the pool. Once it reaches totalDriveSize, slot tasks stop
        // waiting and run without a drive.
        final AtomicInteger countStuckDrive = new AtomicInteger(0);
        //normal slot indices already assigned to drive cartridges of this batch
        final List<Integer> lockedNormalSlots = new ArrayList<>();

        // One progress share per queued unit. Example: 3 drive and 5 slot cartridges in full mode
        // gives 8 shares of 80/8 = 10. With 3 shares, integer division gives 26 each, 78 in total.
        // With none, the divisor becomes 1 to avoid division by zero.
        final int totalThread = isDiscoverFull ? needDiscoveredDriveList.size() + needDiscoveredSlotList.size() : needDiscoveredDriveList.size();
        final List<TaskFuture> discoveryTasks = new ArrayList<>();
        final int actionWeight = (80 / (totalThread == 0 ? 1 : totalThread));
        final AtomicInteger actionTotalWeight = new AtomicInteger(0);
        // Reports 0 first, so the span starts from its beginning before any task moves it.
        progressListener.report(actionTotalWeight.get());

        //failures of the queued tasks are collected and rethrown only after all tasks have finished
        AtomicInteger failed = new AtomicInteger(0);
        // A one-element array so the task lambdas can set it; the same array is the monitor that
        // ensures only the first fatal throwable is stored.
        Throwable[] firstFoundException = { null };
        try {
            // Drive phase: each drive cartridge is handled by its own queued task, which reads the
            // header and, in full mode, unloads the cartridge to a spare slot.
            for (TapeCartridge cartridge : needDiscoveredDriveList) {
                final TapeCartridge localCartridge = gr.reattach(cartridge);
                final TapeLibraryDrive drive = gr.reattach(localCartridge.getLibraryDrive());
                // No lock is taken and no task is queued for a cleaning cartridge or a cartridge
                // with no drive, but the drive counts as stuck, so the slot phase cannot rely on
                // it.
                if (localCartridge.isCleaningCartridge() || drive == null) {
                    //discover is not required for inserted cleaning cartridge and when drive is unknown
                    countStuckDrive.incrementAndGet();
                    continue;
                }

                final LockContainer lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, lockOwner, lockReason);
                // A busy drive is skipped and counted as stuck rather than waited for; other
                // operations keep their exclusive hold.
                if (lockDrive.notGranted()) {
                    alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy",
                            tapeService.getLockedExclusiveReason(drive));
                    countStuckDrive.incrementAndGet();
                    continue;
                }

                LockContainer lockSlot = null;
                TapeLibrarySlot slot = null;
                // Full mode reserves a spare normal slot to unload into. Candidates are recomputed
                // for each cartridge with the batch's earlier picks excluded, and the first index
                // that resolves to a model slot is locked and taken. When none resolves, slot
                // stays null: the header is still read, but the cartridge stays in the drive.
                if (isDiscoverFull) {
                    //lock first free normal slot to unload the cartridge from the drive
                    for (int slotIndex : freeNormalSlotCandidates(
                            libraryInfoResponse.getSlots(), occupiedNormalSlots, lockedNormalSlots)) {
                        slot = tapeLibraryService.getSlotByIndex(library, slotIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT, useDesiredValues);
                        if (slot != null) {
                            lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, lockOwner, lockReason);
                            // The index is recorded even before the task runs, so a later drive
                            // cartridge in this batch cannot pick the same slot.
                            lockedNormalSlots.add(slotIndex);
                            break;
                        }
                    }
                }

                final TapeLibrarySlot finalSlot = slot;
                // The drive lock and the optional slot lock travel together and are released once,
                // by the task's finally or by the rejection handler.
                final LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockSlot);
                final String taskName = Lang.get("services.tape.cartridge.discover.in.drive.task.name");
                try {
                    //each of the drives is handled in a separate task
                    discoveryTasks.add(taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                        boolean unloadedFromDrive = false;
                        try {
                            //the return value tells whether the drive was freed and may rejoin the pool of free drives
                            unloadedFromDrive = discoverCartridgeInDrive(pluginService, library, drive, finalSlot, localCartridge, errorAction, progressListener);
                        } catch (Throwable t) {
                            alerter.error(t);
                            // Only failures classified as fatal are counted and kept. Stopping the
                            // listener makes tasks that have not started return early, and ends
                            // the slot phase's wait for a drive. Non-fatal failures are just
                            // logged.
                            if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                                failed.incrementAndGet();
                                //only the first failure is rethrown
                                synchronized (firstFoundException) {
                                    if (firstFoundException[0] == null) {
                                        firstFoundException[0] = t;
                                    }
                                }
                                progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                            }
                        } finally {
                            // The pool is fed only in full mode, because only full mode has a slot
                            // phase that takes drives from it.
                            if (isDiscoverFull) {
                                try {
                                    //the drive returns to the pool only when it was unloaded to a spare slot and is empty in the model
                                    TapeLibraryDrive reattachedDrive = finalSlot != null ? gr.reattach(drive) : null;
                                    boolean validDriveRefresh = reattachedDrive != null && reattachedDrive.getInsertedCartridge() == null;

                                    // Example: unloaded true and the model shows the drive empty,
                                    // so the drive index goes back to the pool. Unloaded true but
                                    // the model still shows a cartridge, so the drive is stuck and
                                    // the counter goes up.
                                    if (unloadedFromDrive && validDriveRefresh) {
                                        final int freeCount;
                                        synchronized (freeDrives) {
                                            freeDrives.add(drive.getIndex());
                                            freeCount = freeDrives.size();
                                        }
                                        logDrivePoolFree(library, drive, unloadedFromDrive, freeCount, countStuckDrive.get(), totalDriveSize);
                                    } else {
                                        //the drive stays out of the pool
                                        final int stuck = countStuckDrive.incrementAndGet();
                                        logDrivePoolStuck(library, drive, unloadedFromDrive, validDriveRefresh, finalSlot != null, freeDrives.size(), stuck, totalDriveSize);
                                    }
                                } catch (Throwable t){
                                    // A bookkeeping failure also counts the drive as stuck, so the
                                    // slot phase never waits on a drive whose state is unknown.
                                    countStuckDrive.incrementAndGet();
                                    alerter.error(t);
                                }
                            }
                            // Runs for every queued task, whatever the outcome, so locks are
                            // always released and progress still advances for failed tasks.
                            lockService.unlock(finalLocks);
                            progressListener.report(actionTotalWeight.addAndGet(actionWeight));
                        }
                    }));
                } catch (RejectedExecutionException e) {
                    //the task never reached a worker, so nobody else unlocks these locks
                    lockService.unlock(finalLocks);
                    // The outer finally still joins the tasks already queued before this exception
                    // leaves the method.
                    throw e;
                }
            }
            // Slot phase, full discovery only: each slot cartridge is loaded into a free drive
            // from the shared pool to read its header, then unloaded again.
            if (isDiscoverFull) {
                // The label lets a stopped listener end the whole slot loop from inside the
                // drive-wait handling.
                slots:
                for (TapeCartridge cartridge : needDiscoveredSlotList) {
                    final TapeCartridge localCartridge = gr.reattach(cartridge);
                    // Cleaning cartridges are skipped before any lock is taken and do not count
                    // against any drive.
                    if (localCartridge.isCleaningCartridge()) {
                        //discover is not required for inserted cleaning cartridge
                        continue;
                    }

                    final TapeLibrarySlot slot = gr.reattach(localCartridge.getLibrarySlot());
                    final LockContainer lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, lockOwner, lockReason);

                    if (lockSlot.notGranted()) {
                        alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy",
                                tapeService.getLockedExclusiveReason(slot));
                        // The failed result is still passed to unlock, matching how other
                        // not-granted results are released in this class.
                        lockService.unlock(lockSlot);
                        continue;
                    }

                    TapeLibraryDrive drive = null; 
                    LockContainer lockDrive = null;

                    //wait for a free drive while not all drives are stuck; without a free drive the slot task runs with no drive
                    driveWait:
                    while (true) {
                        // Waits while some drive may still become free. Under the pool monitor the
                        // first index is taken and removed. A busy drive is counted as stuck and
                        // the next index is tried. With no index available, the loop sleeps five
                        // seconds and checks again. It leaves with drive null once every drive is
                        // stuck or the listener is stopped.
                        if (countStuckDrive.intValue() < totalDriveSize) {
                            synchronized (freeDrives) {
                                if (freeDrives.size() > 0) {
                                    final int driveIndex = freeDrives.getFirst();
                                    //than get drive and lock it exclusively
                                    drive = tapeLibraryService.getDriveByIndex(library, driveIndex, useDesiredValues);
                                    // The index is removed whether or not the lock is granted, so
                                    // a busy drive does not come back into the pool from here.
                                    lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, lockOwner, lockReason);
                                    freeDrives.removeFirst();
                                    if (lockDrive.notGranted()) {
                                        //a drive held by another operation is not used and stays out of the pool
                                        alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy",
                                                tapeService.getLockedExclusiveReason(drive));
                                        lockService.unlock(lockDrive);
                                        countStuckDrive.incrementAndGet();
                                        drive = null;
                                        lockDrive = null;
                                        continue driveWait;
                                    }
                                    break driveWait;
                                }
                            }
                            if (drive != null) {
                                continue;
                            }
                            try {
                                // Five-second polling interval between pool checks while running
                                // tasks may return drives.
                                Thread.sleep(5000);
                            } catch (InterruptedException ie) {
                                //unlock and rethrow the interrupt
                                lockService.unlock(LockContainer.mergeSuccessfulLocks(lockSlot, lockDrive));
                                // Only the slot lock is held at this point. It is released before
                                // the InterruptedException leaves; the outer finally then joins
                                // the tasks already queued.
                                throw ie;
                            }
                            // A stopped listener ends the wait; otherwise polling continues until
                            // a drive frees up or every drive is counted stuck.
                            if (!progressListener.isStopped()) {
                                continue;
                            }
                        }
                        break;
                    }
                    // Once stopped, the current slot's locks are released and no more slot tasks
                    // are queued, so the remaining slot cartridges go undiscovered in this run.
                    if (progressListener.isStopped()) {
                        lockService.unlock(LockContainer.mergeSuccessfulLocks(lockSlot, lockDrive));
                        break slots;
                    }

                    final TapeLibraryDrive finalDrive = drive;
                    final LockContainer finalLockDrive = lockDrive;
                    // Merging drops the missing drive lock, so a slot task without a drive
                    // releases only its slot.
                    final LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockSlot, finalLockDrive);
                    final String taskName = Lang.get("services.tape.cartridge.discover.in.slot.task.name");
                    try {
                        //each of the slots is handled in a separate task
                        discoveryTasks.add(taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                            //set by the slot discovery: whether the drive can rejoin the pool
                            boolean[] driveReusable = { false };
                            try {
                                discoverCartridgeInSlot(pluginService, library, slot, finalDrive, localCartridge, errorAction, progressListener, driveReusable);
                            } catch (Throwable t) {
                                alerter.error(t);
                                if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                                    failed.incrementAndGet();
                                    //only the first failure is rethrown
                                    synchronized (firstFoundException) {
                                        if (firstFoundException[0] == null) {
                                            firstFoundException[0] = t;
                                        }
                                    }
                                    progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                                }
                            } finally {
                                try {
                                    // Only a task that actually used a drive touches the pool or
                                    // the stuck counter; a task without a drive leaves both
                                    // unchanged.
                                    if (finalDrive != null) {
                                        TapeLibraryDrive reattachedDrive = gr.reattach(finalDrive);

                                        boolean validDriveRefresh = reattachedDrive != null && reattachedDrive.getInsertedCartridge() == null;
                                        // The drive returns to the pool only when the model shows
                                        // it empty and the slot discovery reported it reusable.
                                        // Otherwise it counts as stuck, which shortens other slot
                                        // tasks' wait.
                                        if (validDriveRefresh && driveReusable[0]) {
                                            final int freeCount;
                                            synchronized (freeDrives) {
                                                freeDrives.add(finalDrive.getIndex());
                                                freeCount = freeDrives.size();
                                            }
                                            logDrivePoolFree(library, finalDrive, driveReusable[0], freeCount, countStuckDrive.get(), totalDriveSize);
                                        } else {
                                            //the drive stays out of the pool
                                            final int stuck = countStuckDrive.incrementAndGet();
                                            logDrivePoolStuck(library, finalDrive, driveReusable[0], validDriveRefresh, true, freeDrives.size(), stuck, totalDriveSize);
                                        }
                                    }
                                } catch (Throwable t){
                                    countStuckDrive.incrementAndGet();
                                    alerter.error(t);
                                }
                                // As in the drive phase, locks and progress are settled for every
                                // task that ran.
                                lockService.unlock(finalLocks);
                                progressListener.report(actionTotalWeight.addAndGet(actionWeight));
                            }
                        }));
                    } catch (RejectedExecutionException e) {
                        //the task never reached a worker, so nobody else unlocks these locks
                        lockService.unlock(finalLocks);
                        throw e;
                    }
                }
            }
        } finally {
            //the parent discovery must wait for the queued tasks
            awaitDiscoveryTasks(library, discoveryTasks);
        }
        // Checked only after every queued task has been joined, so no task still holds locks when
        // the first fatal failure is rethrown. Later failures are only logged.
        if (failed.get() > 0) {
            //all batch tasks have drained (and their locks released) by now
            throw firstFoundException[0];
        }

        // Header reading is done; the rest of the span covers the move-back step.
        progressListener.report(75);
        // Move-back: drive cartridges unloaded during the drive phase recorded their drive as
        // previous container. Each such slot cartridge is loaded back into that drive here, except
        // cleaning cartridges.
        if (isDiscoverFull) {
            //upon completion, trying return all cartridges to their source drives
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.move.cartridges.to.original.locations");
            final List<TapeCartridge> cartridges = tapeCartridgeService.getByDevice(library);
            final List<TapeCartridge> loadCartridges = new ArrayList<>();
            for (TapeCartridge cartridge : cartridges) {
                // only cartridges in slots with a known previous container
                if (cartridge.getLibrarySlot() != null && cartridge.getPreviousContainerVid() != null) {
                    // The previous container's type is read from its VID, and only drives qualify,
                    // so slot cartridges whose previous container is their slot are not moved.
                    final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(cartridge.getPreviousContainerVid());
                    // if it was in a drive before then it should be loaded back
                    if (typeInfo.getClazz() == TapeLibraryDrive.class) {
                        if (cartridge.isCleaningCartridge()) {
                            //cleaning cartridge should not be loaded to the drive
                            alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.do.not.load.cleaning", cartridge.toString());
                        } else {
                            loadCartridges.add(cartridge);
                        }
                    }
                }
            }
            if (!loadCartridges.isEmpty()) {
                for (TapeCartridge cartridge : loadCartridges) {
                    // found drive by VID stored previously
                    final TapeLibraryDrive drive = InventoryUtils.get(gr, cartridge.getPreviousContainerVid());
                    if (drive == null) {
                        //the previous drive no longer exists, there is no target to load into
                        continue;
                    }
                    final LockContainer lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, lockOwner, lockReason);
                    final LockContainer lockSlot = tapeLibraryOperationService.lockExclusiveContainer(cartridge.getLibrarySlot(), lockOwner, lockReason);
                    final LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockSlot);
                    // When the merged locks are not granted, both containers are released and the
                    // cartridge stays in its slot, leaving other operations undisturbed.
                    if (finalLocks.notGranted()) {
                        //a drive or slot held by another operation is not used
                        lockService.unlock(finalLocks);
                        continue;
                    }
                    try {
                        // A null desired flag on the drive counts as false.
                        loadTapeCartridgeOperation.run(LoadTapeCartridgeRequest.createRequestForDiscovery(
                                cartridge, drive.getIndex(), drive.getDesired() != null && drive.getDesired(),
                                errorAction, progressListener));
                    } catch (Throwable t) {
                        //ignore failed loads for move back, but considering for interruption
                        if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                            progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                            throw t;
                        }
                    } finally {
                        lockService.unlock(finalLocks);
                    }
                }
            }
        }
        // Reached only when headers were read and no fatal failure was rethrown.
        progressListener.report(100);
    }

    /**
     * Logs a drive returning to the pool with its index, path, serial, unload flag, free count,
     * stuck count and drive total. The level is info when an unload was observed and warn
     * otherwise. Logging errors are swallowed.
     */
    private void logDrivePoolFree(TapeLibrary library, TapeLibraryDrive drive, boolean unloadObserved, int freeCount, int stuckCount, int totalDriveSize) {
        try {
            final Object[] args = {drive.getIndex(), drive.getPath(), drive.getSerialNumber(), unloadObserved,
                    freeCount, stuckCount, totalDriveSize};
            if (unloadObserved) {
                alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.pool.drive.free", args);
            } else {
                alerter.l7warn(Options.prefixedBy(library, drive), "services.tape.library.discover.pool.drive.free", args);
            }
        } catch (Throwable t) {
            //diagnostic emission must never break discovery processing
            alerter.error(t);
        }
    }

    /**
     * Logs a drive kept out of the pool. The arguments carry the unload flag, whether a slot was
     * assigned, and the negated model check: true when the model still shows a cartridge or no
     * reattached drive was available.
     */
    private void logDrivePoolStuck(TapeLibrary library, TapeLibraryDrive drive, boolean unloadObserved, boolean validDriveRefresh, boolean slotAssigned, int freeCount, int stuckCount, int totalDriveSize) {
        try {
            alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.pool.drive.stuck",
                    drive.getIndex(), drive.getPath(), drive.getSerialNumber(),
                    unloadObserved, slotAssigned, !validDriveRefresh, freeCount, stuckCount, totalDriveSize);
        } catch (Throwable t) {
            //diagnostic emission must never break discovery processing
            alerter.error(t);
        }
    }

    /**
    * Diagnostic: the UUID read from the medium is already bound to another cartridge; logs both cartridges and
    * the container holding the existing one.
    */
    private void warnCartridgeIdentityConflict(TapeLibrary library, @N TapeLibraryDrive drive,
            @N TapeLibrarySlot slot, TapeCartridge discardedCartridge, String uuid, TapeCartridge existedCartridge) {
        // The holder is the existing cartridge's drive VID when it is in a drive, otherwise its
        // slot VID, otherwise "none". Drive or slot may be null in the log prefix.
        try {
            final TapeLibraryDrive holdingDrive = existedCartridge.getLibraryDrive();
            final TapeLibrarySlot holdingSlot = existedCartridge.getLibrarySlot();
            final String holder = holdingDrive != null ? InventoryTypeService.toVid(holdingDrive)
                    : holdingSlot != null ? InventoryTypeService.toVid(holdingSlot) : "none";
            alerter.l7warn(Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.cartridge.identity.conflict",
                    StringUtils.toString(discardedCartridge), uuid, StringUtils.toString(existedCartridge), holder);
        } catch (Throwable t) {
            //diagnostic emission must never break discovery processing
            alerter.error(t);
        }
    }

    /**
    * Awaits queued discovery tasks with a timed join, logging a heartbeat warning on each timeout and continuing
    * to wait. Failures of single tasks are logged and do not abort the join; a pending interrupt is restored at
    * the end.
    */
    private void awaitDiscoveryTasks(TapeLibrary library, List<TaskFuture> discoveryTasks) {
        // Joins the tasks in queue order, waiting up to 300 seconds per attempt. Example: a task
        // that runs 12 minutes produces heartbeats at 5 and 10 minutes, then completes. An
        // interrupted get is remembered and retried. Task failures, including a RuntimeException
        // from a cancelled future, are logged, and the join moves on.
        if (discoveryTasks.isEmpty()) {
            return;
        }
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.await.start", discoveryTasks.size());
        boolean interrupted = false;
        int completed = 0;
        for (TaskFuture discoveryTask : discoveryTasks) {
            boolean done = false;
            while (!done) {
                try {
                    // Each timeout retries the same future, so the join returns only once every
                    // task has finished or failed.
                    discoveryTask.getFuture().get(DISCOVERY_TASK_JOIN_HEARTBEAT_SECONDS, TimeUnit.SECONDS);
                    done = true;
                } catch (TimeoutException e) {
                    //still working, say so out loud
                    alerter.l7warn(Options.prefixedBy(library), "services.tape.library.discover.await.heartbeat",
                            discoveryTask.getTaskUuid());
                } catch (InterruptedException e) {
                    //timed join must survive pending interrupts, remember and restore
                    interrupted = true;
                } catch (ExecutionException | RuntimeException t) {
                    //an escaped task failure is logged but must not abort the batch join
                    alerter.l7error(Options.prefixedBy(library), "services.tape.library.discover.await.task.error",
                            discoveryTask.getTaskUuid());
                    alerter.error(t);
                    done = true;
                }
            }
            // Counts every joined future, failed or not, so the done log normally shows completed
            // equal to the total.
            completed++;
        }
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.await.done",
                completed, discoveryTasks.size());
        // The interrupt is restored only after all tasks are joined; the caller sees the flag but
        // the batch is never abandoned half-way.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
    * Reads the header of the cartridge in the drive and, when {@code slot} is given, unloads the cartridge to it.
    * Returns whether the cartridge was unloaded from the drive.
    */
    private boolean discoverCartridgeInDrive(com.company.product.api.plugin.features.tape.library.TapeLibraryService service,
            TapeLibrary library, TapeLibraryDrive drive, @N TapeLibrarySlot slot, TapeCartridge cartridge,
            ErrorInfoRequest.ACTION errorAction, ProgressListener pl) throws Throwable {
        // unloadedFromDrive is the result. cartridgeInDrive marks a readable non-cleaning
        // cartridge. unloadAttempted keeps the recovery from running after the regular unload was
        // started, even when that unload failed.
        boolean unloadedFromDrive = false;
        boolean cartridgeInDrive = false;
        boolean unloadAttempted = false;
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // The library's default offline location, if any, is resolved up front for
        // removeOrMarkAsOffline when a duplicate record is merged away.
        final TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null
                ? null : gr.reattach(library.getDefaultOfflineLocation());

        library = gr.reattach(library);

        //the first failure is kept so that a bookkeeping failure in finally does not hide it
        Throwable primaryFailure = null;
        try {
            alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.start", StringUtils.toString(cartridge));
            // An early return here skips recovery, because cartridgeInDrive is still false, but
            // finally still records the drive as the previous container.
            if (pl.isStopped()) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.stopped", pl.getFirstStoppedReason());
                return false;
            }
            GetDriveInfoResponse driveInfo = null;
            try {
                // A drive-info failure is logged and rethrown. No recovery follows, because the
                // cartridge was never confirmed in the drive.
                driveInfo = tapeLibraryService.getDriveInfo(service, library, drive, slot, pl);
            } catch (Throwable t) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.getdriveinfo.failed", cartridge.toShortString());
                alerter.error(t);
                throw t;
            }

            if (tapeCartridgeDiscoverService.isEmptyDrive(driveInfo.getCartridge())) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.getdriveinfo.empty");
                // A drive reported empty raises TapeLibraryDriveEmptyException, which
                // shouldBeFailedOnDiscovery always treats as fatal.
                throw new TapeLibraryDriveEmptyException(Lang.get("services.tape.library.discover.drive.getdriveinfo.empty"));
            }

            // A cartridge with status CLEANING is neither read nor unloaded; false is returned
            // before cartridgeInDrive is set, so the recovery also leaves it.
            if (cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING) {
                //the drive is cleaning, neither header nor unload is processed
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.in.clean.action", drive.getIndex(), library.getName());
                return unloadedFromDrive;
            }
            //trying discover inserted cartridge if we can read header
            cartridgeInDrive = true;
            final String cartridgeUuid = driveInfo.getCartridge().getIdentifier().getUuid();
            if (cartridgeUuid != null) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.found.cartridge.with.uuid", cartridgeUuid);
                // The check, lookup and rebind below form one step under LOCK, so parallel tasks
                // see each other's bindings.
                synchronized (LOCK) {
                    tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, drive, cartridgeUuid, null);
                    TapeCartridge existedCartridge = tapeCartridgeService.getByUuid(cartridgeUuid);
                    if (existedCartridge != null) {
                        alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.found.cartridge", cartridgeUuid, StringUtils.toString(existedCartridge));
                        // Different ids mean the medium identifies a different record than the one
                        // the model placed in this drive.
                        if (!existedCartridge.getId().equals(cartridge.getId())) {
                            //a cartridge held by another container must not be rebound
                            final TapeCartridgeContainer holder = tapeLibraryService.getContainerByInsertedCartridge(existedCartridge);
                            // Example: the existing record is held by a slot or by another drive,
                            // so only a crosstalk warning is logged and nothing is rebound. With
                            // no holder, or this same drive as holder, the model's record is
                            // removed or marked offline. The existing record is ejected and
                            // reinserted into this drive under the preserved barcode.
                            if (isHeldElsewhere(holder, drive)) {
                                alerter.l7warn(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.identity.crosstalk", cartridgeUuid, existedCartridge.toShortString(), StringUtils.toString(holder));
                            } else {
                                warnCartridgeIdentityConflict(library, drive, slot, cartridge, cartridgeUuid, existedCartridge);
                                //preserve barcode before deleting
                                String barcode = cartridge.getBarcode();
                                //delete old cartridge associations
                                tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);
                                tapeCartridgeService.ejectCartridgeOutContainer(existedCartridge);
                                //update cartridge
                                cartridge = tapeCartridgeDiscoverService.insertCartridgeIntoContainer(existedCartridge, barcode, drive, drive);
                            }
                        } else {
                            // Same record: only its header data from the drive is applied.
                            cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(existedCartridge, driveInfo.getCartridge());
                        }
                    } else {
                        alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.not.found.cartridge", cartridgeUuid);
                        cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfo.getCartridge());
                    }
                }
            } else {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.found.cartride.without.uuid");
                // Without a UUID there is nothing to match on, so the model's record simply takes
                // the header data.
                cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfo.getCartridge());
            }
            // No spare slot: the header is read but the cartridge stays in the drive. The caller
            // then sees false and counts the drive as stuck.
            if (slot == null) {
                return false;
            }
            // unloadAttempted is set before the run, so a failing unload is reported as a failure
            // rather than retried by the recovery.
            if (!pl.isStopped()) {
                unloadAttempted = true;
                unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForDiscovery(
                        cartridge, slot, slot.getDesired(), errorAction, pl));
                // The unload counts only when the listener is still running afterwards. Example:
                // the listener was stopped during the unload, so false is returned and the drive
                // stays out of the pool.
                unloadedFromDrive = !pl.isStopped();
                cartridge = gr.reattach(cartridge);
                return unloadedFromDrive;
            }
            //stopped before unloading; the cartridge is returned to the slot by the recovery below
            alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.stopped", pl.getFirstStoppedReason());
            return false;
        } catch (Throwable t) {
            // Kept so that a later bookkeeping failure in finally can be attached to it rather
            // than replacing it.
            primaryFailure = t;
            throw t;
        } finally {
            //the recovery never throws and is skipped for a stopped progress listener
            if (cartridgeInDrive && !unloadAttempted && slot != null) {
                //never leave a cartridge in the drive when unload was not attempted
                unloadedFromDrive = unloadCartridgeLeftInDrive(library, drive, slot, slot, errorAction, pl);
            }
            try {
                // Records the drive as the cartridge's previous container. Full discovery's
                // move-back step uses this to load the cartridge back into this drive after it was
                // unloaded to a spare slot.
                tapeCartridgeService.updatePreviousContainer(cartridge, drive);
                final DateTime finishDate = DatetimeUtils.getCurrentDatetime();
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.finished",
                        Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                        StringUtils.toString(cartridge));
            } catch (Throwable t) {
                //bookkeeping failure is a discovery failure too - the caller decides whether it fails the job
                alerter.l7warn(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.cleanup.failed", Utils.getDescription(t));
                alerter.error(t);
                // With no primary failure, the bookkeeping failure itself is thrown. Otherwise it
                // is added as suppressed to the primary failure, which keeps propagating.
                if (primaryFailure == null || primaryFailure == t) {
                    throw t;
                }
                primaryFailure.addSuppressed(t);
            }
        }
    }

    /**
    * True when the cartridge is held by a container other than the given drive.
    */
    private boolean isHeldElsewhere(@N TapeCartridgeContainer holder, TapeLibraryDrive drive) {
        // Example: no holder gives false; a slot holder gives true; a drive holder with this
        // drive's id gives false; any other drive gives true.
        return holder != null && (!(holder instanceof TapeLibraryDrive) || !((TapeLibraryDrive) holder).getId().equals(drive.getId()));
    }

    /**
    * Silently unloads the cartridge to {@code restoreTarget} after a failed operation. Returns whether the unload
    * succeeded.
    */
    protected boolean restoreCartridgeAfterFailure(TapeLibrary library, @N TapeLibraryDrive drive,
            TapeCartridge cartridge, @N TapeLibrarySlot restoreTarget, ErrorInfoRequest.ACTION errorAction) {
        // Builds an operation-style unload to restoreTarget, marked silent. Any failure is logged
        // and turned into false, so callers can keep going after a failed restore.
        try {
            final UnloadTapeCartridgeRequest request = UnloadTapeCartridgeRequest
                    .createRequestForOperation(cartridge, restoreTarget, errorAction);
            request.setSilent(true);
            unloadTapeCartridgeOperation.run(request);
            return true;
        } catch (Throwable t) {
            //even a failed restore must not break processing
            alerter.l7warn(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.restore.failed", cartridge.toShortString());
            alerter.error(t);
            return false;
        }
    }

    /**
    * Unloads the cartridge that the model shows in the drive to {@code toSlot}. Skipped for a stopped progress
    * listener; never throws. Returns whether the drive was unloaded.
    */
    private boolean unloadCartridgeLeftInDrive(TapeLibrary library, TapeLibraryDrive drive, TapeLibrarySlot contextSlot,
            @N TapeLibrarySlot toSlot, ErrorInfoRequest.ACTION errorAction, ProgressListener pl) {
        // Nothing is moved once the listener is stopped; the skip is logged with the first stop
        // reason.
        try {
            if (pl.isStopped()) {
                alerter.l7warn(Options.prefixedBy(library, drive, contextSlot),
                        "services.tape.library.discover.drive.recovery.skipped", pl.getFirstStoppedReason());
                return false;
            }
            // The cartridge comes from the model's view of the drive, not from the caller, so it
            // is unloaded even if a rebind swapped records.
            final TapeLibraryDrive localDrive = gr.reattach(drive);
            final TapeCartridge leftInDrive = localDrive == null ? null : gr.reattach(localDrive.getInsertedCartridge());
            // If the model shows the drive empty, there is nothing to unload; the drive is
            // reported unknown and not reusable.
            if (leftInDrive == null) {
                alerter.l7warn(Options.prefixedBy(library, drive, contextSlot),
                        "services.tape.library.discover.drive.recovery.unknown");
                return false;
            }
            alerter.l7warn(Options.prefixedBy(library, drive, contextSlot),
                    "services.tape.library.discover.drive.recovery.starts", leftInDrive.toShortString());
            // toSlot may be null, in which case the unload has no target slot; the desired flag
            // comes from the context slot.
            unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForDiscovery(
                    leftInDrive, toSlot, contextSlot.getDesired(), errorAction, pl));
            return !pl.isStopped();
        } catch (Throwable t) {
            //the recovery must never swallow the original failure
            alerter.l7warn(Options.prefixedBy(library, drive, contextSlot),
                    "services.tape.library.discover.drive.recovery.failed", Utils.getDescription(t));
            alerter.error(t);
            return false;
        }
    }

    /**
    * Performs discovery of cartridge in the slot with multi step: loading to the available drive,
    * calling of the GetDriveInfo, getting cartridge data, unloading to the slot.
    */
    private void discoverCartridgeInSlot(com.company.product.api.plugin.features.tape.library.TapeLibraryService service,
            TapeLibrary library, TapeLibrarySlot slot, @N TapeLibraryDrive drive, TapeCartridge cartridge,
            ErrorInfoRequest.ACTION errorAction, ProgressListener pl, boolean[] driveReusable) throws Throwable {
        // Same three flags as the drive case. Here cartridgeInDrive comes from whether the load
        // issued a move, because a load can fail after the cartridge has physically moved.
        boolean cartridgeInDrive = false;
        boolean unloadAttempted = false;
        boolean unloadedFromDrive = false;
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        final TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null
                ? null : gr.reattach(library.getDefaultOfflineLocation());

        Throwable primaryFailure = null;
        try {
            alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.slot.start", StringUtils.toString(cartridge));
            if (pl.isStopped()) {
                //in case of stopped progress listener we should not try loading cartridges
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.slot.stopped", pl.getFirstStoppedReason());
                return;
            }
            // With no drive, nothing is loaded; finally still marks the drive reusable and records
            // the slot as the previous container.
            if (drive == null) {
                //no free drive available
                alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.no.drive");
                return;
            }

            // A null desired flag on the drive counts as false, the same as in the move-back step.
            final LoadTapeCartridgeRequest loadRequest = LoadTapeCartridgeRequest.createRequestForDiscovery(
                    cartridge, drive.getIndex(), drive.getDesired() != null && drive.getDesired(), errorAction, pl);
            try {
                // If the load throws, finally has already recorded whether the cartridge moved, so
                // the recovery below can still empty the drive.
                loadTapeCartridgeOperation.run(loadRequest);
            } finally {
                //load can have moved the cartridge into the drive even if it failed afterwards;
                //unloadCartridgeLeftInDrive will unload it in that case
                cartridgeInDrive = loadRequest.isMoveIssued();
            }

            cartridge = gr.reattach(cartridge);
            if (pl.isStopped()) {
                //stopped after loading; the cartridge is returned by the recovery below
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.slot.stopped", pl.getFirstStoppedReason());
                return;
            }

            GetDriveInfoResponse driveInfoRes = null;
            try {
                driveInfoRes = tapeLibraryService.getDriveInfo(service, library, drive, slot, pl);
            } catch (Throwable t) {
                alerter.l7info(Options.prefixedBy(library, drive, slot),
                        "services.tape.library.discover.drive.getdriveinfo.failed",
                        cartridge.toShortString());
                alerter.error(t);
                throw t;
            }

            // An empty reading after a load raises the same fatal TapeLibraryDriveEmptyException
            // as in the drive case.
            if (tapeCartridgeDiscoverService.isEmptyDrive(driveInfoRes.getCartridge())) {
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.getdriveinfo.empty");
                throw new TapeLibraryDriveEmptyException(Lang.get("services.tape.library.discover.drive.getdriveinfo.empty"));
            }
            final String uuid = driveInfoRes.getCartridge().getIdentifier().getUuid();
            // Unlike the drive case, an empty UUID string is handled here the same as a missing
            // one.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(uuid)) {
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.getdriveinfo.found.cartridge.with.uuid", uuid);
                synchronized (LOCK) {
                    tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, drive, uuid, null);
                    TapeCartridge existedCartridge = tapeCartridgeService.getByUuid(uuid);
                    if (existedCartridge != null) {
                        alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.getdriveinfo.found.cartridge", uuid, StringUtils.toString(existedCartridge));
                        // The rebind and crosstalk rules match discoverCartridgeInDrive; the
                        // merged record is inserted into the drive that read it.
                        if (!existedCartridge.getId().equals(cartridge.getId())) {
                            //a cartridge held by another container must not be rebound
                            final TapeCartridgeContainer holder = tapeLibraryService.getContainerByInsertedCartridge(existedCartridge);
                            if (isHeldElsewhere(holder, drive)) {
                                alerter.l7warn(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.drive.identity.crosstalk", uuid, existedCartridge.toShortString(), StringUtils.toString(holder));
                            } else {
                                warnCartridgeIdentityConflict(library, drive, slot, cartridge, uuid, existedCartridge);
                                //preserve barcode before deleting
                                String barcode = cartridge.getBarcode();
                                //delete old cartridge associations
                                tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);
                                tapeCartridgeService.ejectCartridgeOutContainer(existedCartridge);
                                //update cartridge
                                cartridge = tapeCartridgeDiscoverService.insertCartridgeIntoContainer(existedCartridge, barcode, drive, drive);
                            }
                        } else {
                            cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(existedCartridge, driveInfoRes.getCartridge());
                        }
                    } else {
                        alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.not.found.cartridge", uuid);
                        cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfoRes.getCartridge());
                    }
                }
            } else {
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.getdriveinfo.found.cartridge.without.uuid");
                cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfoRes.getCartridge());
            }

            if (pl.isStopped()) {
                //stopped before unloading; the cartridge is returned by the recovery below
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.slot.stopped", pl.getFirstStoppedReason());
                return;
            }
            // Set before either unload runs, so a failed unload does not also trigger the
            // recovery.
            unloadAttempted = true;
            //unload back to the slot only for a normal slot, not to mail slots
            if (TapeLibrarySlot.TYPE.NORMAL_SLOT == slot.getType()) {
                unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForDiscovery(cartridge, slot, slot.getDesired(), errorAction, pl));
            } else {
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.mail");
                //unloading cartridge from the drive without a target slot
                unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForDiscovery(cartridge, null, slot.getDesired(), errorAction, pl));
            }
            // As in the drive case, the drive counts as emptied only if the listener is still
            // running after the unload.
            unloadedFromDrive = !pl.isStopped();
            cartridge = gr.reattach(cartridge);
        } catch (Throwable t) {
            primaryFailure = t;
            throw t;
        } finally {
            //the recovery never throws and is skipped for a stopped progress listener
            if (cartridgeInDrive && !unloadAttempted && drive != null) {
                //never leave a cartridge in the drive when unload was not attempted
                unloadedFromDrive = unloadCartridgeLeftInDrive(library, drive, slot,
                        TapeLibrarySlot.TYPE.NORMAL_SLOT == slot.getType() ? slot : null, errorAction, pl);
            }
            //the drive is reusable when no cartridge was moved into it or it was unloaded again
            driveReusable[0] = !cartridgeInDrive || unloadedFromDrive;
            try {
                // The slot is recorded as the previous container, so the move-back step leaves
                // slot-phase cartridges where they are.
                tapeCartridgeService.updatePreviousContainer(cartridge, slot);
                final DateTime finishDate = DatetimeUtils.getCurrentDatetime();
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.finished",
                        Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                        StringUtils.toString(cartridge));
            } catch (Throwable t) {
                //bookkeeping failure is a discovery failure too - the caller decides whether it fails the job
                alerter.l7warn(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.cleanup.failed", Utils.getDescription(t));
                alerter.error(t);
                // Same rule as the drive case: the primary failure wins, and the bookkeeping
                // failure is attached to it as suppressed.
                if (primaryFailure == null || primaryFailure == t) {
                    throw t;
                }
                primaryFailure.addSuppressed(t);
            }
        }
    }

    /**
     * Add entry point: attaches with model values, saves every slot the attach response returns
     * without reconciling, and runs full discovery over the 20–100 span with the CREATE error
     * action.
     */
    protected void addTapeLibrary(TapeLibrary library, ProgressListener progressListener) throws Throwable {
        library = gr.reattach(library);
        boolean desiredValue = false;
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
                tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), desiredValue, true);
        AttachLibraryResponse response = attach(library, progressListener, pluginService);

        // Slots are saved straight from the response, as the library's first layout.
        tapeLibraryService.saveSlots(response.getSlots(), library, desiredValue);
        library = gr.reattach(library);
        progressListener.report(20);

        doDiscoverCartridgesInLibrary(true, library, response, pluginService,
                progressListener.withSpan(20, 100), desiredValue, ErrorInfoRequest.ACTION.CREATE);
    }

    /**
    * Attaches the library, reconciles its slots and runs a full discovery.
    */
    protected void attachTapeLibrary(TapeLibrary library, ProgressListener progressListener, boolean useDesiredValues) throws Throwable {
        // Attach entry point. With desired values, the returned slots are saved as desired slots
        // first. The stored layout is then reconciled against the response, and full discovery
        // runs over the 20–100 span with the ATTACH error action.
        library = gr.reattach(library);
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
                tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), useDesiredValues, true);

        AttachLibraryResponse response = attach(library, progressListener, pluginService);
        if (useDesiredValues) {
            tapeLibraryService.saveSlots(response.getSlots(), library, true);
            library = gr.reattach(library);
        }
        progressListener.report(20);

        //reconcile the persisted slots with the attached changer before discovery
        handleChangedSlots(library, response, true);
        library = gr.reattach(library);
        doDiscoverCartridgesInLibrary(true, library, response, pluginService,
                progressListener.withSpan(20, 100), useDesiredValues, ErrorInfoRequest.ACTION.ATTACH);
    }

    /**
     * Detaches through the plugin directly, leaving cartridge records untouched. Any failure is
     * only logged, so attach always proceeds.
     */
    private void detachBeforeAttach(TapeLibrary library, ProgressListener progressListener,
            com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService) {
        try {
            final DetachLibraryRequest detachRequest = new DetachLibraryRequest();
            // The listener is optional here; with null, the detach simply reports no progress.
            if (progressListener != null) {
                detachRequest.setProgressListener(progressListener::report);
            }
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.before.attach.requests");
            //must not use detachTapeLibrary as it also updates cartridges
            pluginService.detach(detachRequest);
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detached");
        } catch (Throwable t) {
            //detach before attach may fail; it is only logged
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.failed", Utils.getDescription(t));
        }
    }

    /**
     * Detaches first and then attaches. The response must pass the OK check before it is logged
     * and returned to the callers that save slots from it.
     */
    private AttachLibraryResponse attach(TapeLibrary library, ProgressListener progressListener,
            com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService) throws TapeException {
        detachBeforeAttach(library, progressListener, pluginService);

        final AttachLibraryRequest request = new AttachLibraryRequest();
        request.setProgressListener(progressListener::report);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.attach.request", StringUtils.toString(request));

        final AttachLibraryResponse response = pluginService.attach(request);
        tapeLibraryExceptionProcessingService.assertResponseOk(response);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.attach.response", StringUtils.toString(response));
        return response;
    }


    /**
     * Detaches on the plugin side, then updates the library's cartridges. If the detach throws,
     * the cartridge update does not run.
     */
    protected void detachTapeLibrary(final TapeLibrary library, ProgressListener progressListener) throws Throwable {

        // detach library on plugin side (we need detach regardless of whether library is attached)
        doDetachPhysicalTapeLibrary(library, progressListener);
        tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(library);
    }

    /**
     * Plugin-only detach, using model values; unlike detachBeforeAttach, a failure here propagates
     * to the caller.
     */
    protected void doDetachPhysicalTapeLibrary(final TapeLibrary library, ProgressListener progressListener) throws Throwable {
        // detach library on plugin side (we need detach regardless of whether library is attached)
        final DetachLibraryRequest detachRequest = new DetachLibraryRequest();
        if (progressListener != null) {
            detachRequest.setProgressListener(progressListener::report);
        }
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
                tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), false, true);
        pluginService.detach(detachRequest);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.detached");
    }

    protected ErrorInfoResponse getErrorInfo(Throwable t, @N Job job, TapeLibrary library,
            @N TapeLibraryCartridgeContainer fromContainer, @N TapeLibraryCartridgeContainer toContainer, @N TapeCartridge cartridge,
            ErrorInfoRequest.ACTION action) {
        // The request also carries the library's assigned transporter, so error classification can
        // take it into account.
        ErrorInfoRequest request = new ErrorInfoRequest(t, job, library, library.getAssignedTransporter(),fromContainer, toContainer, cartridge, action);
        return tapeLibraryExceptionProcessingService.getErrorInfo(request);
    }

    private LockOwner getDiscoverLockOwner(boolean isFullDiscover) {
        // Full and simple discovery use owners built from different localized names, so a lock
        // shows which kind of discovery holds it.
        return tapeLibraryOperationService.toLockOwner(isFullDiscover ?
                Lang.get("services.tape.library.discover.full.lock.owner") :
                Lang.get("services.tape.library.discover.simple.lock.owner"));
    }

    /**
     * TapeException is classified by its reason. A move exception is classified by its
     * TapeException cause. Cleaning-required, empty-drive and duplicate-cartridge exceptions
     * always fail discovery; any other throwable is tolerated.
     */
    protected boolean shouldBeFailedOnDiscovery(Throwable t, boolean isDiscoverFull) {
        if (t instanceof TapeException) {
            return shouldBeFailedOnDiscovery((TapeException)t, isDiscoverFull);
        } else if (t instanceof TapeLibraryMoveCartridgeException && t.getCause() instanceof TapeException) {
            return shouldBeFailedOnDiscovery((TapeException)t.getCause(), isDiscoverFull);
        } else if (t instanceof TapeDriveRequireCleaningException || t instanceof TapeLibraryDriveEmptyException) {
            return true; //required to instantly fail discover on such conditions
        } else if (t instanceof TapeCartridgeDuplicatedException) {
            //interrupts discover for the whole library
            return true;
        }
        return false;
    }

    /**
     * Fixed set of fatal reasons, rebuilt on each call. Full discovery adds TAPE_DRIVE_BUSY, so a
     * busy drive fails a full discovery but only gets logged in a simple one.
     */
    protected boolean shouldBeFailedOnDiscovery(TapeException te, boolean isDiscoverFull) {
        final Set<TapeConstants.REASON> failedReasons = CollectionUtils.set(
                TapeConstants.REASON.GENERIC_ERROR,
                TapeConstants.REASON.INCORRECT_ARGUMENT,
                TapeConstants.REASON.TRANSPORTER_UNAVAILABLE,
                TapeConstants.REASON.TRANSPORTER_UNTRUSTED,
                TapeConstants.REASON.TAPE_DEVICE_IO_ERROR,
                TapeConstants.REASON.TAPE_DEVICE_HARDWARE_ERROR,
                TapeConstants.REASON.TAPE_MEDIUM_ERROR,
                TapeConstants.REASON.TAPE_DEVICE_INTERFACE_ERROR,
                TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED,
                TapeConstants.REASON.ACCESS_DENIED,
                TapeConstants.REASON.TAPE_BAD_MEDIA_CHANGER,
                TapeConstants.REASON.DEVICE_REQUIRES_CLEANING,
                TapeConstants.REASON.TAPE_MEDIA_DEVICE_BUSY,
                TapeConstants.REASON.UNABLE_TO_REWIND,
                TapeConstants.REASON.INTERNAL_ERROR,
                TapeConstants.REASON.TAPE_DRIVE_NOT_REPORTED);
        if (isDiscoverFull) {
            failedReasons.add(TapeConstants.REASON.TAPE_DRIVE_BUSY);
        }
        return failedReasons.contains(te.getReason());
    }
}
