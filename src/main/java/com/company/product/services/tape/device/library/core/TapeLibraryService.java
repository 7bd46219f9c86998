/*
 * Manages tape libraries and the cartridges in them. Each public request method either runs its
 * operation object inline or queues it as a system task, and a queued task reports its outcome
 * through the request's success or failure callbacks. Scan and erase also register in the
 * library's operation queue before they run. They release that registration on each path: inline
 * completion, the queued task's end, or a failure before handoff. Tenant lifecycle hooks stop
 * running operations, detach or reattach libraries, and repair cartridges recorded in more than
 * one drive or slot. The other methods query and save changers, drives and slots, where a desired
 * flag separates pending rows from current ones.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.call.AbstractTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.CleanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.CreateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.RemoveTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UpdateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.device.library.core.operation.AttachTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.ChangeSlotTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.CleanTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.DetachTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.DiscoverAllTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.DiscoverTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.LoadTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.ManageTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.RemoveTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.ScanTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.UnloadTapeCartridgeOperation;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Most public methods catch any Throwable and rethrow it wrapped in TapeLibraryServiceException.
 * The exceptions are rollback, the getDriveInfo overloads, areCriticalChanges and the two
 * transporter usage checks, which let failures pass as they are.
 */
@Service
public class TapeLibraryService extends AbstractTapeDeviceService {

    /**
     * Readiness settings passed to the discovery overload of getDriveInfo: a 90-second overall
     * wait, a 15-second poll interval (also printed in both retry log messages), and at most 2
     * attempts when the cartridge identity comes back unreadable.
     */
    private static final int DISCOVERY_DRIVE_READY_TIMEOUT_SEC = 90;
    private static final int DISCOVERY_DRIVE_READY_POLL_INTERVAL_SEC = 15;
    private static final int DISCOVERY_IDENTITY_READ_MAX_ATTEMPTS = 2;

    /**
     * Handles create, update and rollback of library records. Each *Operation field below backs
     * the public method of the matching name.
     */
    @Autowired
    private ManageTapeLibraryOperation manageTapeLibraryOperation;

    /**
     * Registration and release in a library's operation queue go through this service; scan and
     * erase use it, the other cartridge actions here do not.
     */
    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;

    /**
     * Turns a drive into the plugin's drive identifier for getDriveInfo, and removes tenant plugin
     * services during tenant disable.
     */
    @Autowired
    private TapeLibraryPluginService tapeLibraryPluginService;

    @Autowired
    private AttachTapeLibraryOperation attachTapeLibraryOperation;

    @Autowired
    private DetachTapeLibraryOperation detachTapeLibraryOperation;

    @Autowired
    private DiscoverTapeLibraryOperation discoverTapeLibraryOperation;

    @Autowired
    private DiscoverAllTapeLibraryOperation discoverAllTapeLibraryOperation;

    @Autowired
    private RemoveTapeLibraryOperation removeTapeLibraryOperation;

    @Autowired
    private ScanTapeCartridgeOperation scanTapeCartridgeOperation;

    @Autowired
    private ChangeSlotTapeCartridgeOperation changeSlotTapeCartridgeOperation;

    @Autowired
    private LoadTapeCartridgeOperation loadTapeCartridgeOperation;

    @Autowired
    private UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;

    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;

    @Autowired
    private InitTapeCartridgeOperation initTapeCartridgeOperation;

    @Autowired
    private CleanTapeCartridgeOperation cleanTapeCartridgeOperation;

    /**
     * Resolves taskNameKey through Lang before queuing, so callers pass message keys rather than
     * display text; the closure runs under a system account, not the caller's.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey),
                BasicAccountInfo.createSystem(), closure);
    }

    /** Library, cartridge, and registration returned by the cartridge-operation preparer. */
    private static final class RegisteredCartridgeOperation {
        /**
         * Plain values copied while the entities are loaded, so the registration can be released
         * later outside that read, including from a queued task on another thread.
         */
        private final Long libraryId;
        private final String libraryName;
        private final Long cartridgeId;
        private final String cartridgeName;
        /**
         * Token returned by registerOperationInQueueWithOwnership and handed back to
         * unregisterOperationInQueueIfOwned together with the rebuilt library and cartridge.
         */
        private final TapeLibraryOperationService.QueueRegistration registration;

        private RegisteredCartridgeOperation(Long libraryId, String libraryName,
                Long cartridgeId, String cartridgeName,
                TapeLibraryOperationService.QueueRegistration registration) {
            this.libraryId = libraryId;
            this.libraryName = libraryName;
            this.cartridgeId = cartridgeId;
            this.cartridgeName = cartridgeName;
            this.registration = registration;
        }
    }

    /**
     * Registers the operation in the queue of the cartridge's library.
     * Returns null when the cartridge is not assigned to a device.
     */
    private RegisteredCartridgeOperation prepareCartridgeOperation(TapeCartridge input, String action)
            throws Throwable {
        // A one-element array lets the read lambda pass its result out. It also lets the catch
        // block see whether registration already happened when the read fails after registering.
        final RegisteredCartridgeOperation[] prepared = new RegisteredCartridgeOperation[1];
        try {
            gr.read(() -> {
                // The input may be detached, so it is reattached and the device is read from the
                // result.
                TapeCartridge cartridge = gr.reattach(input);
                // An unknown cartridge fails here, before any registration, so prepared[0] is
                // still null and nothing is released.
                if (cartridge == null) {
                    throw new IllegalArgumentException(Lang.get("common.no.item"));
                }

                TapeDevice device = cartridge.getDevice();
                // A cartridge with no device: prepared[0] stays null, and scan or erase return
                // without running or queuing anything.
                if (device == null) {
                    return;
                }

                // The library is looked up by the cartridge's device id, so the device and the
                // library share one id.
                TapeLibrary library = gr.get(TapeLibrary.class, device.getId());
                // Registration happens inside the read while library and cartridge are attached;
                // the copied ids and names are what later release uses.
                prepared[0] = new RegisteredCartridgeOperation(
                        library.getId(), library.getName(), cartridge.getId(), cartridge.getName(),
                        tapeLibraryOperationService.registerOperationInQueueWithOwnership(
                                library, cartridge, action));
                return;
            });
            return prepared[0];
        } catch (Throwable failure) {
            // Registration succeeded but the surrounding read then failed, so the registration is
            // released before the original failure is rethrown.
            if (prepared[0] != null) {
                unregisterAfterFailure(prepared[0], action, failure);
            }
            throw failure;
        }
    }

    /** Releases the preparer registration using only values copied before worker handoff. */
    private void unregisterCartridgeOperation(RegisteredCartridgeOperation prepared, String action) {
        // Rebuilds bare entities holding only id and name from the copied values, so release does
        // not depend on the original, possibly detached instances.
        TapeLibrary library = new TapeLibrary();
        library.setId(prepared.libraryId);
        library.setName(prepared.libraryName);

        TapeCartridge cartridge = new TapeCartridge()
                .setId(prepared.cartridgeId)
                .setName(prepared.cartridgeName);

        // The action string must match the one used when registering; scan and erase pass the same
        // literal to both calls.
        tapeLibraryOperationService.unregisterOperationInQueueIfOwned(
                library, cartridge, action, prepared.registration);
    }

    private void unregisterAfterFailure(RegisteredCartridgeOperation prepared,
            String action, Throwable failure) {
        // A release failure never replaces the original failure. It is attached as suppressed, and
        // the identity check is needed because Throwable.addSuppressed throws
        // IllegalArgumentException when given the same object.
        try {
            unregisterCartridgeOperation(prepared, action);
        } catch (RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != failure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    private void executeRegisteredCartridgeOperation(String taskNameKey,
            RegisteredCartridgeOperation prepared, String action,
            AbstractTapeLibraryRequest request, ExecuteClosure worker) throws Throwable {
        // handedOff records that the queued task now owns the release, which keeps the finally
        // block below from releasing a second time; failure remembers the error so release can
        // attach cleanup errors to it.
        boolean handedOff = false;
        Throwable failure = null;
        try {
            // The registration is stored on the request before either path, so the operation sees
            // it whether it runs inline or queued.
            request.setQueueRegistration(prepared.registration);
            if (request.isAsync()) {
                // The queued task reports its outcome through the request callbacks and releases
                // the registration in its own finally block, after success or failure alike.
                enqueue(taskNameKey, factory -> {
                    try {
                        worker.execute();
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    } finally {
                        unregisterCartridgeOperation(prepared, action);
                    }
                });
                // Set only after enqueue returns. If queuing throws, handedOff stays false and the
                // finally block below releases with the failure attached.
                handedOff = true;
            } else {
                // Inline path: the request callbacks are not called, and an exception from the
                // worker propagates after the release in the finally block.
                worker.execute();
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            // Example: an inline scan that throws sets failure, releases through
            // unregisterAfterFailure and rethrows the original; a scan queued without error
            // releases nothing here.
            if (!handedOff) {
                if (failure == null) {
                    unregisterCartridgeOperation(prepared, action);
                } else {
                    unregisterAfterFailure(prepared, action, failure);
                }
            }
        }
    }

    @Transactional
    public void resolveDrivesOnTenantAfterEnable()
            throws TapeLibraryServiceException {
        try {
            // Runs inside one transaction: orphan drives are removed first, then duplicate
            // cartridge placements within each library are cleared.
            alerter.l7info("services.tape.library.resolve.drives");
            // remove drives without a library that are not desired
            List<TapeLibraryDrive> removeDrives = getDrives(null, false);
            gr.remove(removeDrives);

            // remove desired drives without a library
            List<TapeLibraryDrive> desiredRemoveDrives = getDrives(null, true);
            gr.remove(desiredRemoveDrives);

            // If several drives of a library hold the same inserted cartridge, remove the cartridge from the duplicates
            List<TapeLibrary> libraries = gr.getAll(TapeLibrary.class);
            for (TapeLibrary library : libraries) {
                List<TapeLibraryDrive> drives = getDrives(library, false);
                List<TapeLibraryDrive> emptyDrives = new ArrayList<>();
                Set<Long> cartridgeIdSet = new HashSet<>();
                for (TapeLibraryDrive drive : drives) {
                    if (drive.getInsertedCartridge() != null) {
                        if (cartridgeIdSet.contains(drive.getInsertedCartridge().getId())) {
                            // Remove cartridge from drive
                            emptyDrives.add(drive);
                        } else {
                            cartridgeIdSet.add(drive.getInsertedCartridge().getId());
                        }
                    }
                }
                // Saves only when at least one drive was emptied.
                if (!emptyDrives.isEmpty()) {
                    emptyDrives.forEach(tapeLibraryDrive -> tapeLibraryDrive.setInsertedCartridge(null));
                    gr.save(emptyDrives);
                }
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional
    public void resolveSlotsOnTenantAfterEnable()
            throws TapeLibraryServiceException {
        try {
            // Same repair as for drives, applied to slots.
            alerter.l7info("services.tape.library.resolve.slots");
            // remove slots without a library that are not desired
            List<TapeLibrarySlot> removeSlots = getSlots(null, false);
            gr.remove(removeSlots);

            // remove desired slots without a library
            List<TapeLibrarySlot> desiredRemoveSlots = getSlots(null, true);
            gr.remove(desiredRemoveSlots);

            // If several slots of a library hold the same inserted cartridge, remove the cartridge from the duplicates
            List<TapeLibrary> libraries = gr.getAll(TapeLibrary.class);
            for (TapeLibrary library : libraries) {
                List<TapeLibrarySlot> slots = getSlots(library, false);
                List<TapeLibrarySlot> emptySlots = new ArrayList<>();
                Set<Long> cartridgeIdSet = new HashSet<>();
                for (TapeLibrarySlot slot : slots) {
                    if (slot.getInsertedCartridge() != null) {
                        if (cartridgeIdSet.contains(slot.getInsertedCartridge().getId())) {
                            // Remove cartridge from slot
                            emptySlots.add(slot);
                        } else {
                            cartridgeIdSet.add(slot.getInsertedCartridge().getId());
                        }
                    }
                }
                if (!emptySlots.isEmpty()) {
                    emptySlots.forEach(emptySlot -> emptySlot.setInsertedCartridge(null));
                    gr.save(emptySlots);
                }
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void reattachTapeLibraries(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        List<TapeLibrary> libraries = gr.getAll(TapeLibrary.class);

        for (TapeLibrary tapeLibrary : libraries) {
            // Skip libraries that cannot be reattached for this reason.
            if (!canReattach(tapeLibrary, reason)) {
                continue;
            }
            // Only a USER detach reason blocks automatic reattach; any other value, including
            // null, lets the attach below proceed.
            StateInfo.DETACH_REASON detachReason = tapeLibrary.getStateInfo().getDetachReason();
            alerter.l7info("services.tape.library.attach.on.tenant.enabled", tapeLibrary);
            if (!tapeLibrary.getStateInfo().getAttached()) {
                // Reattach unless detached by user. Let user reattach manually.
                if (StateInfo.DETACH_REASON.USER != detachReason) {
                    try {
                        // Attaches with a system initiator. A failure is logged and the loop goes
                        // on with the next library instead of aborting.
                        final AttachTapeLibraryRequest attachTapeLibraryRequest = (AttachTapeLibraryRequest) new AttachTapeLibraryRequest()
                                .setTapeLibrary(tapeLibrary)
                                .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                        attach(attachTapeLibraryRequest);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            } else {
                // rediscover libraries that were updating or need a refresh
                boolean doRefresh = false;
                try {
                    // Already attached: a full rediscovery runs when the status is UPDATING or the
                    // cartridge service reports a needed refresh. It is queued and ignores the
                    // detached flag, so this loop does not wait for it.
                    doRefresh = StateInfo.STATUS.UPDATING == tapeLibrary.getStateInfo().getStatus() ||
                            tapeCartridgeService.needToRefresh(tapeLibrary);
                    if (doRefresh) {
                        DiscoverTapeLibraryRequest discoverRequest = new DiscoverTapeLibraryRequest()
                                .setTapeLibrary(tapeLibrary)
                                .setType(DiscoverTapeLibraryRequest.TYPE.FULL);
                        discoverRequest.setIgnoreDetached(true);
                        discoverRequest.setAsync(true);
                        discover(discoverRequest);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    public void processOnTenantDisable(TenantLifecycleRequest request)
            throws TapeLibraryServiceException {
        try {
            // 180 000 ms; the error message shows waitMs / 1000, which is 180 seconds.
            int waitMs = 180 * 1000;
            // Stops operations on library and cartridge resources. If any remain, their names are
            // logged and the method fails before detaching anything.
            StopAllResponse response = operationService.stopAll(waitMs, ResourceConstants.TYPE.TAPE_LIBRARY, ResourceConstants.TYPE.TAPE_CARTRIDGE);
            if (!response.success()) {
                alerter.l7info("services.tape.library.cannot.stop.operations.log", String.join(",", response.remainingOperationNames()));
                throw new TapeLibraryServiceException(Lang.toKey("services.tape.library.cannot.stop.operations", waitMs / 1000));
            }

            // Libraries are not detached during a product update
            List<TapeLibrary> libraries = request.isProductUpdate() ? List.of() : gr.getAll(TapeLibrary.class);

            for (TapeLibrary tl : libraries) {
                final DetachTapeLibraryRequest detachRequest = new DetachTapeLibraryRequest();
                detachRequest.setTapeLibrary(tl);
                detachRequest.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                // The tenant state-change reason is mapped to a detach reason. A failing detach
                // aborts the remaining detaches and the plugin removal, and the error is wrapped.
                detachRequest.setDetachReason(getDetachReason(request.getReason()));
                detach(detachRequest);
            }

            tapeLibraryPluginService.removeTenantServices();
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void processOnTenantAfterDisable(TenantLifecycleRequest request)
            throws TapeLibraryServiceException {
        // Do nothing
    }

    public void processOnTenantRemove(TenantRemoveLifecycleRequest request)
            throws TapeLibraryServiceException {
        // Do nothing
    }

    public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request)
            throws TapeLibraryServiceException {
        // Do nothing
    }

    public TapeLibrary create(CreateTapeLibraryRequest request)
            throws TapeLibraryServiceException {
        try {
            // Creation and update logic lives in the operation object; this layer only wraps
            // failures.
            return manageTapeLibraryOperation.create(request);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public TapeLibrary update(UpdateTapeLibraryRequest request)
            throws TapeLibraryServiceException {
        try {
            return manageTapeLibraryOperation.update(request);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void rollback(TapeLibrary tapeLibrary) throws TapeLibraryServiceException {
        // Unlike the other delegating methods, failures here are not caught or wrapped.
        manageTapeLibraryOperation.rollback(tapeLibrary);
    }

    public void remove(final RemoveTapeLibraryRequest request)
            throws TapeLibraryServiceException {
        try {
            // Async: the method returns once the task is queued, the task reports through
            // request.success or request.failure, and only a failure to queue reaches the caller.
            // Sync: the operation runs inline, the request callbacks are not called, and errors
            // are wrapped.
            if (request.isAsync()) {
                enqueue("services.tape.library.remove.task.name", factory -> {
                    try {
                        removeTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                removeTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void attach(final AttachTapeLibraryRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same inline-or-queued choice as remove, under the attach task name;
            // reattachTapeLibraries calls this with a system-initiated request.
            if (request.isAsync()) {
                enqueue("services.tape.library.attach.task.name", factory -> {
                    try {
                        attachTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                attachTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void detach(final DetachTapeLibraryRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same pattern as remove; processOnTenantDisable calls this once per library with a
            // system initiator.
            if (request.isAsync()) {
                enqueue("services.tape.library.detach.task.name", factory -> {
                    try {
                        detachTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                detachTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void discover(final DiscoverTapeLibraryRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same pattern; reattachTapeLibraries uses the async branch for full rediscovery.
            if (request.isAsync()) {
                enqueue("services.tape.library.discovery.task.name", factory -> {
                    try {
                        discoverTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void discoverAll(final DiscoverAllTapeLibraryRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same pattern, running the discover-all operation.
            if (request.isAsync()) {
                enqueue("services.tape.library.task.discovery.all.name", factory -> {
                    try {
                        discoverAllTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverAllTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService,
            TapeLibrary library, TapeLibraryDrive drive, TapeLibrarySlot slot) throws Throwable {
        try {
            // Drives are addressed by the identifier the plugin service derives from the drive,
            // not by the drive entity itself.
            GetDriveInfoRequest driveInfoReq = new GetDriveInfoRequest(
                    tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive));

            // A single call with no retry; the overload taking a StopListener adds readiness
            // retries.
            final GetDriveInfoResponse driveInfoRes = pluginService.getDriveInfo(driveInfoReq);
            // The log prefix names library, drive and slot, so responses from several drives can
            // be told apart in the log.
            alerter.l7info(Options.prefixedBy(library, drive, slot), 
                    "services.tape.library.get.drive.info.response", StringUtils.toString(driveInfoRes));

            return driveInfoRes;
        } catch (Throwable t) {
            // Logs a localized message and the throwable, then rethrows the original exception
            // unwrapped.
            alerter.l7error(Options.prefixedBy(library, drive, slot), 
                    "services.tape.library.get.drive.info.response.failed", Utils.getDescription(t));
            alerter.error(t);
            throw t;
        }
    }

    /**
     * Reads drive info, retrying while the drive is not ready or the inserted cartridge's
     * identity could not be read.
     */
    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService,
            TapeLibrary library, TapeLibraryDrive drive, TapeLibrarySlot slot,
            StopListener stopListener) throws Throwable {
        try {
            GetDriveInfoRequest driveInfoReq = new GetDriveInfoRequest(
                    tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive));

            // The predicate asks for another attempt only when a cartridge is present and its
            // identity read outcome is UNREADABLE; a response without a cartridge is accepted. The
            // two runnables log the calibrating and identity-retry messages, Thread::sleep does
            // the waiting, and the stop listener is passed through.
            final GetDriveInfoResponse driveInfoRes = TapeCalibrationRetry.executeWithReadinessRetry(
                    () -> pluginService.getDriveInfo(driveInfoReq),
                    res -> null != res.getCartridge()
                            && com.company.product.api.plugin.features.tape.TapeConstants
                                    .IDENTITY_READ_OUTCOME.UNREADABLE
                                    == res.getCartridge().getIdentityReadOutcome(),
                    stopListener,
                    DISCOVERY_DRIVE_READY_TIMEOUT_SEC,
                    DISCOVERY_DRIVE_READY_POLL_INTERVAL_SEC,
                    DISCOVERY_IDENTITY_READ_MAX_ATTEMPTS,
                    () -> alerter.l7info(Options.prefixedBy(library, drive, slot),
                            "services.tape.library.discover.drive.calibrating",
                            DISCOVERY_DRIVE_READY_POLL_INTERVAL_SEC),
                    () -> alerter.l7info(Options.prefixedBy(library, drive, slot),
                            "services.tape.library.discover.identity.read.retry",
                            DISCOVERY_DRIVE_READY_POLL_INTERVAL_SEC),
                    Thread::sleep);
            // Only the final accepted response is logged, not the intermediate attempts.
            alerter.l7info(Options.prefixedBy(library, drive, slot),
                    "services.tape.library.get.drive.info.response", StringUtils.toString(driveInfoRes));

            return driveInfoRes;
        } catch (Throwable t) {
            // Failure handling matches the single-call overload: log, then rethrow unwrapped.
            alerter.l7error(Options.prefixedBy(library, drive, slot),
                    "services.tape.library.get.drive.info.response.failed", Utils.getDescription(t));
            alerter.error(t);
            throw t;
        }
    }

    public void scan(final ScanTapeCartridgeRequest request)
            throws TapeLibraryServiceException {
        try {
            // prepared is null when the cartridge is in no device; scan then returns silently,
            // with no success or failure callback.
            RegisteredCartridgeOperation prepared = prepareCartridgeOperation(request.getTapeCartridge(), "scan");
            if (prepared == null) {
                return;
            }

            // The "scan" action key must match the one passed to prepareCartridgeOperation,
            // because release looks up the registration with it.
            executeRegisteredCartridgeOperation(
                    "services.tape.cartridge.scan.task.name",
                    prepared,
                    "scan",
                    request,
                    () -> scanTapeCartridgeOperation.run(request));
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void changeSlot(final ChangeSlotTapeCartridgeRequest request)
            throws TapeLibraryServiceException {
        try {
            // Unlike scan and erase, no queue registration is made before running or queuing a
            // slot change.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.change.slot.task.name", factory -> {
                    try {
                        changeSlotTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                changeSlotTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void load(final LoadTapeCartridgeRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same inline-or-queued pattern as remove, with no queue registration.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.load.task.name", factory -> {
                    try {
                        loadTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                loadTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void unload(final UnloadTapeCartridgeRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same pattern as load, under the unload task name.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.unload.task.name", factory -> {
                    try {
                        unloadTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                unloadTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void clean(final CleanTapeCartridgeRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same pattern, under the clean task name and without registration.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.clean.task.name", factory -> {
                    try {
                        cleanTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                cleanTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void erase(final EraseTapeCartridgeRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same registration flow as scan, using "erase" for both registration and release.
            RegisteredCartridgeOperation prepared = prepareCartridgeOperation(request.getTapeCartridge(), "erase");
            if (prepared == null) {
                return;
            }

            executeRegisteredCartridgeOperation(
                    "services.tape.cartridge.erase.task.name",
                    prepared,
                    "erase",
                    request,
                    () -> eraseTapeCartridgeOperation.run(request));
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void init(final InitTapeCartridgeRequest request)
            throws TapeLibraryServiceException {
        try {
            // Same inline-or-queued pattern; init, unlike erase, makes no queue registration.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.init.task.name", factory -> {
                    try {
                        initTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                initTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public TapeLibrary updateAfterAttachSuccessfully(TapeLibrary tapeLibrary)
            throws TapeLibraryServiceException {

        try {
            // The input may be detached; each step below works on a freshly reattached instance.
            tapeLibrary = gr.reattach(tapeLibrary);
            // Promotes pending changers: when desired ones exist, the current ones are deleted,
            // the desired ones become current, and the library is reattached so its collections
            // show the change. With no desired changers, the current ones stay as they are.
            List<TapeLibraryChanger> desiredChangers = getChangers(tapeLibrary, true);
            if (CollectionUtils.isNotNullAndNotEmpty(desiredChangers)) {
                // Replace the current changers with the desired ones
                gr.removeByAttribute(TapeLibraryChanger.class, null,
                        TapeLibraryChanger.LIBRARY_FIELD, tapeLibrary,
                        TapeLibraryChanger.DESIRED_FIELD, false);
                desiredChangers.forEach(changer -> changer.setDesired(false));
                gr.save(desiredChangers);
                tapeLibrary = gr.reattach(tapeLibrary);
            }

            // Same promotion for drives; a library with two current drives and three desired ones
            // ends up with exactly those three as current.
            List<TapeLibraryDrive> desiredDrives = getDrives(tapeLibrary, true);
            if (CollectionUtils.isNotNullAndNotEmpty(desiredDrives)) {
                // Replace the current drives with the desired ones
                gr.removeByAttribute(TapeLibraryDrive.class, null,
                        "library", tapeLibrary,
                        "desired", false);
                desiredDrives.forEach(drive -> drive.setDesired(false));
                gr.save(desiredDrives);
                tapeLibrary = gr.reattach(tapeLibrary);
            }

            // Same promotion for slots, covering normal and mail slots together.
            List<TapeLibrarySlot> desiredSlots = getSlots(tapeLibrary, true);
            if (CollectionUtils.isNotNullAndNotEmpty(desiredSlots)) {
                // Replace the current slots with the desired ones
                gr.removeByAttribute(TapeLibrarySlot.class, null,
                        "library", tapeLibrary,
                        "desired", false);
                desiredSlots.forEach(slot -> slot.setDesired(false));
                gr.save(desiredSlots);
                tapeLibrary = gr.reattach(tapeLibrary);
            }

            // After the child rows are settled, the library's own pending edits are applied and
            // the attached-device update is done by the inherited helper.
            tapeLibrary.applyEditChanges();
            return (TapeLibrary) updateAttachedTapeDevice(tapeLibrary);

        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public TapeLibrary setState(TapeLibrary tapeLibrary, Stateful.STATE state)
            throws TapeLibraryServiceException {
        try {
            tapeLibrary = gr.reattach(tapeLibrary);
            // Any new state resets status to NONE and progress to 0, whether or not the state is
            // ok.
            tapeLibrary.getStateInfo().
                    setState(state).
                    setStatus(StateInfo.STATUS.NONE).
                    setProgress(0);

            // An ok state also clears the alert, the change status and the item's alarms; other
            // states keep them.
            if (state.isOk()) {
                tapeLibrary.getStateInfo().setAlert(null);
                tapeLibrary.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(tapeLibrary);
            }
            // Flushed at once, and the saved instance returned here is the one logged and
            // returned.
            tapeLibrary = gr.saveAndFlush(tapeLibrary);
            // The message key is chosen by state.isOk(), so ok and failed transitions log
            // different texts.
            alerter.l7info(Options.prefixedBy(tapeLibrary), (state.isOk() ? "services.tape.library.state.change3" : "services.tape.library.state.change2"), state);
            return tapeLibrary;
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public void setStatus(TapeLibrary tapeLibrary, StateInfo.STATUS status)
            throws TapeLibraryServiceException {
        try {
            tapeLibrary = gr.reattach(tapeLibrary);
            // Nothing is written or logged when the status is already the requested one.
            if (tapeLibrary.getStateInfo().getStatus() != status) {
                tapeLibrary.getStateInfo().setStatus(status);
                // Only the StateInfo is saved, not the whole library.
                gr.saveAndFlush(tapeLibrary.getStateInfo());
                alerter.l7info(Options.prefixedBy(tapeLibrary), "services.tape.library.status.change", status);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public void setAttached(TapeLibrary tapeLibrary, boolean isAttached, StateInfo.DETACH_REASON detachReason)
            throws TapeLibraryServiceException {
        try {
            tapeLibrary = gr.reattach(tapeLibrary);
            tapeLibrary.getStateInfo().setAttached(isAttached).setDetachReason(detachReason);
            // Saved without flushing, unlike setState and setStatus.
            gr.save(tapeLibrary.getStateInfo());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(TapeLibrary tapeLibrary)
            throws TapeLibraryServiceException {
        try {
            // Every job that depends on the library is considered, through FILTER_TYPE.ALL.
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(tapeLibrary, Job.FILTER_TYPE.ALL));
            // Removal is allowed only when there are no blocking jobs; those jobs are also
            // returned with the result.
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public void remove(@NN TapeLibrary tapeLibrary)
            throws TapeLibraryServiceException {
        try {
            // update cartridges first
            tapeLibrary = gr.reattach(tapeLibrary);
            // Cartridges are updated before the library is removed, and the library is reattached
            // afterwards so the removal uses an instance loaded after that update.
            tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(tapeLibrary);
            // Then remove library
            tapeLibrary = gr.reattach(tapeLibrary);
            gr.remove(tapeLibrary);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public TapeLibrary getByAssignedCartridge(TapeCartridge cartridge)
            throws TapeLibraryServiceException {
        try {
            // Joins through the cartridges collection and matches on the cartridge id, so the
            // cartridge argument need not be attached.
            return gr.getSingleByAttribute(TapeLibrary.class,
                    Restriction.withAlias("cartridges"),
                    "cartridges.id", cartridge.getId());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get the TapeLibraries by assigned transporter host.
     */
    public List<TapeLibrary> getByAssignedTransporter(TransporterHost th) throws TapeLibraryServiceException {
        try {
            // The cast null selects the Restriction overload of the lookup, with no further
            // restriction added.
            return gr.getMultipleByAttribute(TapeLibrary.class,
                            (Restriction) null, "assignedTransporter", th);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public List<TapeLibrary> getByLocation(TapeLocation tapeLocation) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibrary.class, (Restriction) null, "location", tapeLocation);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public List<TapeLibrary> getByMediaPool(final TapeMediaPool tapeMediaPool)
            throws TapeLibraryServiceException {
        try {
            // A library may be associated directly as default media pool or indirectly through cartridges.
            Map<Long, TapeLibrary> merged = new LinkedHashMap<>();
            // Libraries whose default media pool is this pool are added first; entries without an
            // id are skipped in both loops.
            for (TapeLibrary library : gr.getMultipleByAttribute(TapeLibrary.class,
                    (Restriction) null,
                    "defaultMediaPool", tapeMediaPool)) {
                if (library.getId() != null) {
                    merged.put(library.getId(), library);
                }
            }

            // putIfAbsent keeps the direct entry and the order. Example: direct [A(1)] and via
            // cartridges [B(2), A(1)] give [A, B].
            for (TapeLibrary cartridgeLibrary : getLibrariesByMediaPoolCartridges(tapeMediaPool)) {
                if (cartridgeLibrary.getId() != null) {
                    merged.putIfAbsent(cartridgeLibrary.getId(), cartridgeLibrary);
                }
            }

            return new ArrayList<>(merged.values());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Look up library devices for cartridges in a media pool.
     */
    private List<TapeLibrary> getLibrariesByMediaPoolCartridges(TapeMediaPool tapeMediaPool) throws Throwable {
        // Collects distinct device ids of the pool's cartridges, skipping cartridges with no
        // device or a device without an id.
        Set<Long> deviceIds = new HashSet<>();
        for (TapeCartridge cartridge : tapeCartridgeService.getByMediaPool(tapeMediaPool)) {
            TapeDevice assignedDevice = cartridge.getDevice();
            if (assignedDevice != null && assignedDevice.getId() != null) {
                deviceIds.add(assignedDevice.getId());
            }
        }

        // Returns early so no lookup runs with an empty id set.
        if (deviceIds.isEmpty()) {
            return new ArrayList<>();
        }

        Set<Long> libraryIds = new HashSet<>();
        // Devices whose type is not TAPE_LIBRARY are dropped; null entries in the result are
        // skipped.
        for (TapeDevice device : gr.get(TapeDevice.class, deviceIds)) {
            if (device != null
                    && device.getType() == TapeDevice.TYPE.TAPE_LIBRARY
                    && device.getId() != null) {
                libraryIds.add(device.getId());
            }
        }

        if (libraryIds.isEmpty()) {
            return new ArrayList<>();
        }

        // A LinkedHashMap removes repeated libraries and keeps the lookup order.
        Map<Long, TapeLibrary> unique = new LinkedHashMap<>();
        for (TapeLibrary library : gr.get(TapeLibrary.class, libraryIds)) {
            if (library != null && library.getId() != null) {
                unique.putIfAbsent(library.getId(), library);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /* Tape Library Changer - Start */

    @Transactional(readOnly = true)
    public TapeLibraryChanger getChanger(TapeLibrary tapeLibrary) throws TapeLibraryServiceException {
        try {
            // Loads every changer of the library, current and desired alike.
            final List<TapeLibraryChanger> changers = gr.getMultipleByAttribute(TapeLibraryChanger.class, (Restriction) null,
                    TapeLibraryChanger.LIBRARY_FIELD, tapeLibrary);
            // Prefer a changer that is not desired. If there is none, return the desired changer with the lowest id.
            TapeLibraryChanger fallback = changers.get(0);
            for (TapeLibraryChanger changer : changers) {
                if (!Boolean.TRUE.equals(changer.getDesired())) {
                    return changer;
                }
                // Among desired changers the lowest non-null id wins; a changer with a null id
                // never replaces the fallback.
                if (changer.getId() != null &&
                        (fallback.getId() == null || changer.getId() < fallback.getId())) {
                    fallback = changer;
                }
            }
            return fallback;
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public List<TapeLibraryChanger> getChangers(TapeLibrary tapeLibrary, boolean desired) throws TapeLibraryServiceException {
        try {
            // Filters on both library and desired flag; count below uses the same criteria.
            return gr.getMultipleByAttribute(TapeLibraryChanger.class, (Restriction) null,
                    TapeLibraryChanger.LIBRARY_FIELD, tapeLibrary, TapeLibraryChanger.DESIRED_FIELD, desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public int countChangers(TapeLibrary tapeLibrary, boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getInstanceCount(TapeLibraryChanger.class, (Restriction) null,
                    TapeLibraryChanger.LIBRARY_FIELD, tapeLibrary, TapeLibraryChanger.DESIRED_FIELD, desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /* Tape Library Changer - End */

    /* Tape Library Drive - Start */

    public TapeLibraryDrive getTapeLibraryDriveByAssignedCartridge(TapeCartridge cartridge)
            throws TapeLibraryServiceException {
        try {
            // Matches through a join on the inserted cartridge's id; the overload below compares
            // the cartridge entity itself.
            return gr.getSingleByAttribute(TapeLibraryDrive.class,
                    Restriction.withAlias("insertedCartridge"),
                    "insertedCartridge.id", cartridge.getId());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public TapeLibraryDrive getDriveByInsertedCartridge(TapeCartridge insertedCartridge)
            throws TapeLibraryServiceException {
        try {
            // Compares the inserted cartridge as an entity, with no join alias.
            return gr.getSingleByAttribute(TapeLibraryDrive.class,
                    (Restriction) null,
                    "insertedCartridge", insertedCartridge);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TapeLibraryDrive getDriveByIndex(TapeLibrary library, int driveIndex, boolean desiredValue)
            throws TapeLibraryServiceException {
        try {
            // true looks only at desired drives; false uses the two-argument overload, which has
            // no desired filter at all.
            if (desiredValue) {
                return getDesiredDriveByIndex(library, driveIndex);
            }
            return getDriveByIndex(library, driveIndex);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TapeLibraryDrive getDriveByIndex(TapeLibrary tapeLibrary, int driveIndex)
            throws TapeLibraryServiceException {
        try {
            // No desired filter, so the lookup covers current and pending drives alike.
            return gr.getSingleByAttribute(TapeLibraryDrive.class,
                    (Restriction) null,
                    "library", tapeLibrary, "index", driveIndex);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    private TapeLibraryDrive getDesiredDriveByIndex(TapeLibrary library, int driveIndex)
            throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibraryDrive.class,
                    (Restriction) null,
                    "library", library, "index", driveIndex, "desired", true);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public List<TapeLibraryDrive> getDrives(TapeLibrary library, boolean desired)
            throws TapeLibraryServiceException {
        try {
            // Ordered by ascending index. A null library matches drives with no library, which the
            // tenant repair above relies on.
            return gr.getMultipleByAttribute(TapeLibraryDrive.class,
                    Restriction.asc("index"), "library", library, "desired", desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<String> getDrivePathsForJob(TapeLibrary library)
            throws TapeLibraryServiceException {
        try {
            // Reattach to load the drives
            library = gr.reattach(library);
            // Simply return the drive paths
            return library.getDrives().stream()
                    .map(TapeLibraryDrive::getPath)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<String> getDrivePathsForPluginService(TapeLibrary library)
            throws TapeLibraryServiceException {
        try {
            // Return the drive paths in the order of their index
            return getDrives(library, false).stream().map(TapeLibraryDrive::getPath).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<String> getDesiredDrivePaths(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            // Simply return the drive paths
            return getDrives(library, true).stream()
                    .map(TapeLibraryDrive::getPath)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public int countDrives(TapeLibrary library, boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getInstanceCount(TapeLibraryDrive.class, (Restriction) null,
                    "library", library, "desired", desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public int countContainers(TapeLibrary library) throws TapeLibraryServiceException {
        // Counts only current rows; changers are not included.
        try {
            // Remember that slots table contains only normal and mail slots.
            return countDrives(library, false) + countSlots(library, false);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public int countSlots(TapeLibrary library, boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getInstanceCount(TapeLibrarySlot.class, (Restriction) null,
                    "library", library, "desired", desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get the drives of the TapeLibraries assigned to the given transporter host.
     */
    public List<TapeLibraryDrive> getDrivesByAssignedTransporter(TransporterHost th) throws TapeLibraryServiceException {
        try {
            // Joins through the drive's library to filter on that library's assigned transporter.
            return gr.getMultipleByAttribute(TapeLibraryDrive.class,
                    Restriction.withAlias("library"),
                    "library.assignedTransporter", th);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getEmptyDrives(TapeLibrary library) throws TapeLibraryServiceException {
        // Passes false, which in the overload means every drive of the library, desired or not.
        return getEmptyDrives(library, false);
    }

    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getEmptyDrives(TapeLibrary library, boolean desiredValue)
            throws TapeLibraryServiceException {
        try {
            List<TapeLibraryDrive> drives;
            // The false branch queries by library alone, so current and pending drives are both
            // returned.
            if (desiredValue) {
                // 1. Fetch all desired drives for the provided library
                drives = gr.getMultipleByAttribute(TapeLibraryDrive.class,
                        Restriction.asc("index"), "library", library, "desired", true);
            } else {
                drives = gr.getMultipleByAttribute(TapeLibraryDrive.class,
                        Restriction.asc("index"), "library", library);

            }
            // 2. extract drives with no cartridge inserted
            return drives.stream().filter(tapeLibraryDrive -> tapeLibraryDrive.getInsertedCartridge() == null).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getOccupiedDrives(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            // Reads the loaded drive collection, the same way getDrivePathsForJob does.
            library = gr.reattach(library);
            return library.getDrives().stream().filter(tapeLibraryDrive -> tapeLibraryDrive.getInsertedCartridge() != null).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /* Tape Library Drive - End */

    /* Tape Library Slot - Start */

    public TapeLibrarySlot getSlotByIndex(TapeLibrary library, int slot, TapeLibrarySlot.TYPE type, boolean desired)
            throws TapeLibraryServiceException {
        try {
            // true looks only at desired slots; false uses the three-argument lookup, which has no
            // desired filter.
            if (desired) {
                return getDesiredSlot(library, slot, type);
            }
            return getSlotByIndex(library, slot, type);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    private TapeLibrarySlot getDesiredSlot(TapeLibrary library, int slot, TapeLibrarySlot.TYPE type)
            throws TapeLibraryServiceException {
        try {
            // Index and type together pick the slot, because normal and mail slots can share an
            // index.
            return gr.getSingleByAttribute(TapeLibrarySlot.class,
                    (Restriction) null,
                    "library", library,
                    "index", slot,
                    "type", type,
                    "desired", true);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public TapeLibrarySlot getSlotByIndex(TapeLibrary tapeLibrary, int slot, TapeLibrarySlot.TYPE type)
            throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibrarySlot.class,
                    (Restriction) null,
                    "library", tapeLibrary,
                    "index", slot,
                    "type", type);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public TapeLibrarySlot getSlotByInsertedCartridge(TapeCartridge insertedCartridge)
            throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibrarySlot.class,
                    (Restriction) null,
                    "insertedCartridge", insertedCartridge);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public TapeCartridgeContainer getContainerByInsertedCartridge(TapeCartridge insertedCartridge)
            throws TapeLibraryServiceException {
        try {
            // A drive holding the cartridge wins; otherwise the slot lookup's result is returned,
            // whatever it holds.
            TapeLibraryDrive drive = getDriveByInsertedCartridge(insertedCartridge);
            if (drive != null) {
                return drive;
            }

            return getSlotByInsertedCartridge(insertedCartridge);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public List<TapeLibrarySlot> getSlots(TapeLibrary tapeLibrary, boolean desired)
            throws TapeLibraryServiceException {
        try {
            // Returns normal and mail slots together, ordered by index.
            return gr.getMultipleByAttribute(TapeLibrarySlot.class,
                    Restriction.asc("index"), "library", tapeLibrary, "desired", desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    // only normal slots
    @Transactional(readOnly = true)
    public List<TapeLibrarySlot> getEmptySlots(TapeLibrary library, boolean desiredValue)
            throws TapeLibraryServiceException {
        try {
            // Restricted to NORMAL_SLOT, so empty mail slots are never offered.
            List<TapeLibrarySlot> slots = gr.getMultipleByAttribute(TapeLibrarySlot.class,
                    Restriction.asc("index"), "library", library, "type",
                    TapeLibrarySlot.TYPE.NORMAL_SLOT, "desired", desiredValue);

            // The list is sorted by index again before filtering, so the order holds even if the
            // query does not sort; only slots without an inserted cartridge remain.
            return slots.stream()
                    .sorted(Comparator.comparing(TapeLibrarySlot::getIndex))
                    .filter(tapeLibrarySlot -> tapeLibrarySlot.getInsertedCartridge() == null)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /* Tape Library Slot - End */

    /* Misc - Start */

    @Transactional(readOnly = true)
    public boolean areCriticalChanges(TapeLibrary library) throws TapeLibraryServiceException {
        // Desired changers or drives count as critical changes, but desired slots do not; the
        // checks short-circuit from left to right.
        return library.areCriticalChanges() ||
                countChangers(library, true) > 0 ||
                countDrives(library, true) > 0;
    }

    @Transactional(readOnly = true)
    public boolean isDuplicated(TapeLibrary tapeLibrary) throws TapeLibraryServiceException {
        try {
            // Compares the stored transporter, uuid and path of existing libraries with this
            // library's desired values.
            List<TapeLibrary> tapeLibraries = gr.getMultipleByAttribute(TapeLibrary.class, (Restriction) null,
                    "assignedTransporter", tapeLibrary.getAssignedTransporterDesired(), "uuid", tapeLibrary.getUuidDesired(),
                    "path", tapeLibrary.getPathDesired());

            if (null == tapeLibraries || tapeLibraries.isEmpty()) {
                return false;
            }
            int count = 0;
            // Any matching row with another id means a duplicate, and the loop stops at the first
            // one. Example: rows with ids 4 and 9 for library id 4 give true at id 9; a library
            // with a null id counts every match as a duplicate.
            for (TapeLibrary tl : tapeLibraries) {
                if (!tl.getId().equals(tapeLibrary.getId())) {
                    count++;
                    if (count > 0)
                        break;
                }
            }
            return count > 0;
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isUsedChangersByTransporter(String changerPath, TransporterHost th) {
        // Joins through the changer's library to match the path on libraries assigned to the given
        // transporter.
        int count = gr.getInstanceCount(TapeLibraryChanger.class,
                Restriction.withAlias("library"),
                TapeLibraryChanger.PATH_FIELD, changerPath,
                "library.assignedTransporter", th);
        return count > 0 ? true : false;
    }

    @Transactional(readOnly = true)
    public boolean isUsedDrivesByTransporter(List<Object> drivePaths, TransporterHost th) {
        // The drive path list is passed as the path value, joined through each drive's library to
        // its transporter.
        int count = gr.getInstanceCount(TapeLibraryDrive.class,
                Restriction.withAlias("library"),
                "path", drivePaths,
                "library.assignedTransporter", th);
        return count > 0 ? true : false;
    }

    @Transactional(readOnly = false)
    public void saveSlots(Collection<PluginTapeLibrarySlot> pluginTapeLibrarySlots,
                          TapeLibrary tapeLibrary,
                          final boolean isDesired
    ) throws TapeLibraryServiceException {
        // A null or empty collection returns at once without saving anything.
        if (CollectionUtils.isNullOrEmpty(pluginTapeLibrarySlots)) {
            return;
        }

        try {
            // split into normal and mail slots
            List<TapeLibrarySlot> normalSlots = new ArrayList<>(0);
            List<TapeLibrarySlot> mailSlots = new ArrayList<>(0);
            for (PluginTapeLibrarySlot slot : pluginTapeLibrarySlots) {
                // Any plugin slot type other than NORMAL_SLOT is stored as a mail slot.
                if (slot.getType() == TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT) {
                    normalSlots.add(new TapeLibraryNormalSlot()
                            .setIndex(slot.getIndex())
                            .setLibrary(tapeLibrary)
                            .setDesired(isDesired));
                } else {
                    mailSlots.add(new TapeLibraryMailSlot()
                            .setIndex(slot.getIndex())
                            .setLibrary(tapeLibrary)
                            .setDesired(isDesired));
                }
            }

            // Each list is sorted by index, and normal slots are saved before mail slots. Example:
            // plugin slots normal 3, mail 1, normal 2 are saved as normal 2, normal 3, then mail
            // 1.
            Collections.sort(normalSlots, Comparator.comparing(TapeLibrarySlot::getIndex));
            Collections.sort(mailSlots, Comparator.comparing(TapeLibrarySlot::getIndex));
            gr.save(normalSlots);
            gr.save(mailSlots);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /* Misc - End */
}
