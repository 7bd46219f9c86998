/*
 * Keeps tape cartridge records in step with what happens to the media, and picks a cartridge for a
 * new backup. It covers edits, status and state changes, moves between library slots and drives,
 * and erase or mark-as-free, which detach backup parts and then prune the affected backup objects
 * and the job source objects that target them. It also has repair routines that log failures
 * instead of throwing, lock helpers, and empty-cartridge selection. Most mutators reattach the
 * passed entity, change fields, stamp the updated time, save, and wrap any Throwable in
 * TapeCartridgeServiceException. User events are built inside the gr.write callback into a
 * one-element array and published through the tape alerter after the callback returns, so a
 * failure inside it sends no event. Selection queries candidates, filters them, orders them by
 * where they sit in a device, and tries to lock each in turn until one lock is granted.
 */
package com.company.product.services.tape.cartridge.core;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportRequest;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportResponse;
import com.company.product.services.tape.cartridge.core.call.UpdateTapeCartridgesRequest;
import com.company.product.services.tape.cartridge.core.dao.TapeCartridgeDao;
import com.company.product.services.tape.cartridge.core.dao.TapeCartridgeEraseDao;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeEditedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeMarkedAsCleaningEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeMarkedAsFreeEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeMovedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeProtectedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeRemovedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeRetiredEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeScannedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeUnknownBackupsEvent;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeBusyException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_CONTENTS;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE_INFO;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_TYPE;
import com.company.product.services.tape.cartridge.core.operations.CreateTapeCartridgesReportOperation;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.event.EventError200;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.utils.CollectionUtils.arl;

@Service
public class TapeCartridgeService {

    /**
     * Tape alerter: receives the user events, alarms, alarm clearing and most log lines written by
     * this service.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    /**
     * Separate alerter for lifecycle log lines about backup objects and savepoints that are erased
     * or removed together with a cartridge.
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Read only by selectAndLockNewEmptyCartridge, to decide whether expired cartridges are tried
     * first.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;
    @Autowired
    private LockService lockService;

    @Autowired
    protected TransporterService transporterService;
    @Autowired
    protected TapeService tapeService;
    @Autowired
    protected TapeDriveService tapeDriveService;
    @Autowired
    protected TapeLibraryService tapeLibraryService;
    @Autowired
    protected TapeBackupService tapeBackupService;
    @Autowired
    protected OperationService operationService;

    @Autowired
    protected EventDataMiningService eventDataMiningService;

    @Autowired
    protected CreateTapeCartridgesReportOperation createTapeCartridgesReportOperation;
    /**
     * Used only by getDistinctDeviceIdsByMediaPool.
     */
    @Autowired
    private TapeCartridgeDao tapeCartridgeDao;
    /**
     * Used by eraseCartridge and markAsFree, first to lock the backup objects touched by a
     * cartridge and then to lock the job source objects that will be flagged for a full backup.
     */
    @Autowired
    private TapeCartridgeEraseDao tapeCartridgeEraseDao;

    /**
     * Unlike getById, a missing or invalid id fails here through the ValidationUtils assertions,
     * using the given message keys, instead of returning null.
     */
    public TapeCartridge getExistingCartridge(Long id) {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TapeCartridge cartridge = gr.get(TapeCartridge.class, id);
        ValidationUtils.assertNotNull(cartridge, "common.no.item");
        return cartridge;
    }

    /**
     * Applies the request's location and media pool to every listed id. The location is always
     * overwritten, and a null media pool id clears the pool. Each cartridge gets its own edited
     * event, and the events are published only after all of them have been saved.
     */
    public void updateInfo(final UpdateTapeCartridgesRequest request) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            final List<BasicEvent> events = new ArrayList<>();
            gr.write(() -> {
                for (final Long id : request.getIds()) {
                    TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
                    tapeCartridge
                            .setLocation(gr.get(TapeLocation.class, request.getLocationId()))
                            .setMediaPool(request.getMediaPoolId() != null ? gr.get(TapeMediaPool.class, request.getMediaPoolId()) : null)
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                    // the label is only set when a single cartridge is edited
                    if (request.getIds().size() == 1) {
                        tapeCartridge.setLabel(request.getLabel());
                    }
                    gr.save(tapeCartridge);
                    // The logged user is read once per cartridge. The event is only queued here,
                    // so if a later id fails, none of the queued events is sent.
                    events.add(new TapeCartridgeEditedEvent(tapeCartridge, authenticationService.getLoggedUser().getName()));
                }
            });
            events.forEach(event -> alerter.eventInfo(EventConstants.SOURCE.TAPE, event));

        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Copies the device's location onto every cartridge that is currently ONLINE on that device;
     * offline cartridges that still reference it are left alone. No event is raised and the device
     * itself is not touched.
     */
    public void updateInfoOnEditDeviceWithoutRefresh(TapeDevice device) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            // The null second argument is the restriction slot that other calls fill with
            // Restriction.withAlias; the attribute arguments then alternate name and value.
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "device", device, "status", TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            for (TapeCartridge cartridge : cartridges) {
                cartridge.setLocation(device.getLocation());
                cartridge.setUpdated(new DateTime());
            }
            gr.save(cartridges);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Callers may pass a detached instance. The returned value is what gr.save gives back and
     * should be used from then on instead of the argument.
     */
    @Transactional(readOnly = false)
    public TapeCartridge updateStatus(TapeCartridge tapeCartridge, final TAPE_CARTRIDGE_STATUS status) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge.setStatus(status).setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Same pattern as updateStatus but for the state field. The time is read once into now so that
     * it is the only timestamp written.
     */
    @Transactional(readOnly = false)
    public TapeCartridge updateState(TapeCartridge tapeCartridge, final TAPE_CARTRIDGE_STATE state) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            tapeCartridge.setState(state).setUpdated(now);
            return gr.save(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Protecting stamps the protected date with the current time; unprotecting clears it.
     * Cartridges with a protected date are skipped by both marked-as-free selection paths,
     * getSortedByMarkedAsFree and getSortedCartridgesNotBelongMediaPool.
     */
    public void updateProtect(final Long id, final boolean protect) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridgeProtectedEvent event[] = new TapeCartridgeProtectedEvent[1];
            gr.write(() -> {
                TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
                tapeCartridge.setProtectedDate(protect ? DatetimeUtils.getCurrentDatetime() : null).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(tapeCartridge);
                event[0] = new TapeCartridgeProtectedEvent(tapeCartridge, authenticationService.getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Sets the retired date; nothing in this class clears it again except eraseCartridge. Every
     * selection query here requires a null retiredDate, and
     * validToContinueWriteDataToPreviousCartridge rejects retired cartridges.
     */
    public void updateRetire(final Long id) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridgeRetiredEvent event[] = new TapeCartridgeRetiredEvent[1];
            gr.write(() -> {
                TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
                tapeCartridge.setRetiredDate(new DateTime());
                tapeCartridge = gr.save(tapeCartridge);
                event[0] = new TapeCartridgeRetiredEvent(tapeCartridge, authenticationService.getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Releases a cartridge for reuse while keeping its identity (uuid, label and media pool stay).
     * All its backup parts are detached, savepoints left with no parts are dropped, and backup
     * objects left with nothing are deleted unless jobs still target them. Jobs whose backup chain
     * would break are flagged for a full backup on their next tape run.
     */
    public void markAsFree(final Long id) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridgeMarkedAsFreeEvent[] event = new TapeCartridgeMarkedAsFreeEvent[1];
            gr.write(() -> {
                // Runs before the cartridge and its parts are loaded and changed; eraseCartridge
                // keeps the same order.
                tapeCartridgeEraseDao.lockAffectedBackupObjects(id);
                TapeCartridge localCartridge = gr.get(TapeCartridge.class, id);

                Set<Long> boIds = new HashSet<>();
                Map<Long, Set<Savepoint>> affectedSavepointsByBo = new HashMap<>();
                // For each part on this cartridge, this records its backup object id and groups
                // its savepoint under that id, then unlinks the part from both sides. For example,
                // parts of savepoints s1 and s2 of backup object 7 and s3 of object 9 give boIds
                // {7, 9} and a map of 7 to {s1, s2} and 9 to {s3}.
                for (Iterator<TapeBackup> iterator = localCartridge.getTapeBackups().iterator(); iterator.hasNext(); ) {
                    TapeBackup tapeBackup = iterator.next();
                    Savepoint savepoint = tapeBackup.getSavepoint();
                    Long boId = savepoint.getBackupObjectSavepointId();
                    boIds.add(boId);
                    affectedSavepointsByBo.computeIfAbsent(boId, key -> new HashSet<>()).add(savepoint);
                    // Removal goes through the iterator because the loop walks the same collection
                    // it shrinks.
                    iterator.remove();
                    removeLoadedSavepointTapePart(savepoint, tapeBackup);
                }
                // Unlike eraseCartridge, uuid, previous uuid, contents and free space are not
                // reset here; only the state and the marked-as-free date change.
                localCartridge.setState(TAPE_CARTRIDGE_STATE.MARKED_AS_FREE);

                localCartridge.setMarkedAsFreeDate(new DateTime());

                // The cartridge is saved and flushed before any backup object is loaded or
                // changed.
                localCartridge = gr.saveAndFlush(localCartridge);

                List<String> affectedBoList = new ArrayList<>();
                List<String> forceFullJoList = new ArrayList<>();
                if (!boIds.isEmpty()) {
                    List<BackupObject> backupObjects = gr.get(BackupObject.class, boIds);
                    // The force-full decision is made for all backup objects before any of their
                    // savepoints are pruned below, because shouldForceFullBackupOnNextTapeRun
                    // walks the unpruned savepoint list.
                    Set<Long> forceFullBackupIds = lockForceFullTargetSources(backupObjects, affectedSavepointsByBo);
                    for (BackupObject bo : backupObjects) {
                        // Returns the job and child job source objects that were flagged. The list
                        // is empty when no full backup is needed or when no job targets this
                        // backup object.
                        List<SourceObject> targetSourceObjects = forceFullBackupOnNextTapeRun(bo, forceFullBackupIds.contains(bo.getId()));
                        if (!targetSourceObjects.isEmpty()) {
                            affectedBoList.add(InventoryTypeService.toVid(bo));
                            forceFullJoList.addAll(
                                    targetSourceObjects.stream().map(sourceObject -> InventoryTypeService.toVid(sourceObject)).collect(Collectors.toList()));
                        }
                        // Only savepoints that now have no tape parts at all are dropped. A
                        // savepoint that also has parts on other cartridges is kept, unlike in
                        // eraseCartridge.
                        int total = bo.getSavepoints().size();
                        int removeCount = 0;
                        for (Iterator<Savepoint> spIterator = bo.getSavepoints().iterator(); spIterator.hasNext(); ) {
                            Savepoint sp = spIterator.next();
                            if (sp.getTapeBackups().isEmpty()) {
                                spIterator.remove();
                                removeCount++;
                            }
                        }
                        // Example: 4 savepoints, all 4 now partless, with no targeting job gives
                        // removal. The same case with 2 targeting source objects keeps the backup
                        // object, flagged as empty after mark-as-free, so that the jobs still have
                        // a target.
                        if ((removeCount == total) && targetSourceObjects.isEmpty()) {
                            gr.remove(bo);
                        } else {
                            if (removeCount == total) {
                                bo.setEmptyAfterMarkAsFree(true);
                            }
                            gr.save(bo);
                        }
                    }
                }

                // Logged only when at least one source object was flagged. The message lists the
                // backup object vids and then the flagged source object vids.
                if (!forceFullJoList.isEmpty()) {
                    alerter.l7info(Options.prefixedBy(localCartridge), "services.tape.cartridge.erase.backups.force.full.jo",
                            CollectionUtils.toString(affectedBoList),
                            CollectionUtils.toString(forceFullJoList));
                }

                event[0] = new TapeCartridgeMarkedAsFreeEvent(localCartridge, authenticationService.getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }


    /**
     * Same shape as updateProtect: true stamps the cleaning date and false clears it. A cleaning
     * cartridge fails validToContinueWriteDataToPreviousCartridge.
     */
    public void markAsCleaningTape(final Long id, final boolean isCleaningTape) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridgeMarkedAsCleaningEvent event[] = new TapeCartridgeMarkedAsCleaningEvent[1];
            gr.write(() -> {
                TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
                tapeCartridge.setMarkedAsCleaningDate(isCleaningTape ? DatetimeUtils.getCurrentDatetime() : null).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(tapeCartridge);
                event[0] = new TapeCartridgeMarkedAsCleaningEvent(tapeCartridge, authenticationService.getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A null pool detaches the cartridge from any pool. It is flushed at once, unlike the other
     * single-field updaters.
     */
    @Transactional(readOnly = false)
    public TapeCartridge updateMediapool(final Long id, final TapeMediaPool mediaPool) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridge cartridge = gr.get(TapeCartridge.class, id);
            cartridge.setMediaPool(mediaPool);
            cartridge.setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.saveAndFlush(cartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The original reference is kept because the reattached one may be null. In that case nothing
     * is written, a warning naming both the cartridge and the container is logged, and null is
     * returned. A null container stores a null previous container vid.
     */
    @Transactional(readOnly = false)
    public TapeCartridge updatePreviousContainer(TapeCartridge tapeCartridge, TapeLibraryCartridgeContainer container) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridge detachedCartridge = tapeCartridge;
            tapeCartridge = gr.reattach(tapeCartridge);
            if (tapeCartridge == null) {
                alerter.l7warn("services.tape.cartridge.update.previous.container.skipped", detachedCartridge != null ? detachedCartridge.toShortString() : "null", container != null ? InventoryTypeService.toVid(container) : "null");
                return null;
            }
            tapeCartridge.setPreviousContainerVid(container != null ? InventoryTypeService.toVid(container) : null).setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Stores the given vid as-is, null included, without the null-cartridge check that
     * updatePreviousContainer has.
     */
    @Transactional(readOnly = false)
    public TapeCartridge updatePreviousContainerVid(TapeCartridge tapeCartridge, final String containerVid) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge.setPreviousContainerVid(containerVid).setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Puts the cartridge back to ONLINE from whatever operation status it had and records why
     * through the state info. Used by updateOnFailedInitialize.
     */
    @Transactional(readOnly = false)
    public TapeCartridge updateOnFailedAction(TapeCartridge tapeCartridge, final TAPE_CARTRIDGE_STATE_INFO stateInfo) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge
                    .setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setStateInfo(stateInfo)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Moves a library cartridge to another slot. The old slot is emptied before the target slot is
     * filled, the cartridge is set ONLINE in the new slot, and alarms are optionally cleared.
     */
    public void changeSlot(TapeCartridge tapeCartridge, final TapeLibrarySlot toSlot, final boolean clearAlarms) throws TapeCartridgeServiceException {
        Throwable t;
        try {

            TapeCartridgeMovedEvent event[] = new TapeCartridgeMovedEvent[1];
            // Read before the callback starts. It is true only when alarms are to be cleared and
            // an undismissed EventError200 alarm exists for this cartridge, so that warning
            // survives the move.
            final boolean keepBlockSizeWarning = clearAlarms && hasActiveBlockSizeWarning(tapeCartridge);

            gr.write(() -> {
                TapeCartridge localTapeCartridge = gr.reattach(tapeCartridge);
                TapeLibrarySlot localToSlot = gr.reattach(toSlot);
                // reset
                if (localTapeCartridge.getLibrarySlot() != null) {
                    // The old slot is loaded fresh by id, emptied and flushed before the target
                    // slot is assigned. If the target is the same slot, the slot is simply emptied
                    // and refilled.
                    TapeLibrarySlot oldSlot = gr.get(TapeLibrarySlot.class, localTapeCartridge.getLibrarySlot().getId());
                    oldSlot.setInsertedCartridge(null);

                    gr.saveAndFlush(oldSlot);
                }
                localToSlot.setInsertedCartridge(localTapeCartridge);
                gr.saveAndFlush(localToSlot);

                // WARNING when the block-size alarm is kept, otherwise OK. This value decides
                // which clearing branch below does its work.
                if (clearAlarms) {
                    localTapeCartridge.setStateInfo(keepBlockSizeWarning ? TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING : TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK);
                }

                localTapeCartridge.setStatus(TAPE_CARTRIDGE_STATUS.ONLINE).setUpdated(DatetimeUtils.getCurrentDatetime());
                localTapeCartridge.setLibrarySlot(localToSlot);
                localTapeCartridge = gr.saveAndFlush(localTapeCartridge);
                // With a kept warning, all alarms except the EventError200 ones are cleared.
                // Otherwise checkAndClearAlarms clears everything, since the state info was just
                // set to OK.
                if (clearAlarms) {
                    if (keepBlockSizeWarning) {
                        alerter.clearAlarmsWithPreservedEventsForItem(localTapeCartridge, EventError200.class);
                    } else {
                        checkAndClearAlarms(localTapeCartridge);
                    }
                }

                // The third argument is false for slot targets and true in loadCartridge. The last
                // argument is the slot index as text here and the drive path there.
                event[0] = new TapeCartridgeMovedEvent(localTapeCartridge, authenticationService.getLoggedUser().getName(), false, String.valueOf(localToSlot.getIndex()));
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Moves a cartridge from a library drive back into a slot. A null drive means no drive is
     * emptied; the slot still receives the cartridge and the drive reference is cleared.
     */
    public TapeCartridge unloadCartridge(TapeCartridge tapeCartridge, @N final TapeLibraryDrive tapeLibraryDrive, final TapeLibrarySlot librarySlot,
                                         final boolean clearAlarms) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridgeMovedEvent event[] = new TapeCartridgeMovedEvent[1];
            final boolean keepBlockSizeWarning = clearAlarms && hasActiveBlockSizeWarning(tapeCartridge);
            gr.write(() -> {
                TapeCartridge localTapeCartridge = gr.reattach(tapeCartridge);
                final TapeLibrarySlot localLibrarySlot = gr.reattach(librarySlot);
                // The drive is emptied and flushed before the slot receives the cartridge,
                // matching the free-then-occupy order of changeSlot.
                if (tapeLibraryDrive != null) {
                    final TapeLibraryDrive localTapeLibraryDrive = gr.reattach(tapeLibraryDrive);
                    // drive unload cartridge
                    localTapeLibraryDrive.setInsertedCartridge(null);
                    gr.saveAndFlush(localTapeLibraryDrive);
                }
                // slot receive cartridge
                localLibrarySlot.setInsertedCartridge(localTapeCartridge);
                gr.saveAndFlush(localLibrarySlot);

                if (clearAlarms) {
                    localTapeCartridge.setStateInfo(keepBlockSizeWarning ? TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING : TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK);
                }
                localTapeCartridge
                        .setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                        .setLibrarySlot(localLibrarySlot)
                        .setLibraryDrive(null)
                        .setPreviousContainerVid(InventoryTypeService.toVid(tapeLibraryDrive))
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                localTapeCartridge = gr.save(localTapeCartridge);
                if (clearAlarms) {
                    if (keepBlockSizeWarning) {
                        alerter.clearAlarmsWithPreservedEventsForItem(localTapeCartridge, EventError200.class);
                    } else {
                        checkAndClearAlarms(localTapeCartridge);
                    }
                }
                event[0] = new TapeCartridgeMovedEvent(localTapeCartridge, authenticationService.getLoggedUser().getName(), false, localLibrarySlot.getIndex().toString());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
            // Returns a fresh reattach of the caller's instance, not the local instance used
            // inside the callback.
            return gr.reattach(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Moves a cartridge from a slot into a library drive. A null slot is allowed: no slot is
     * emptied and the previous container vid becomes null.
     */
    public TapeCartridge loadCartridge(TapeCartridge tapeCartridge, @N final TapeLibrarySlot tapeLibrarySlot, final TapeLibraryDrive tapeLibraryDrive, final boolean clearAlarms)
            throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridgeMovedEvent event[] = new TapeCartridgeMovedEvent[1];
            final boolean keepBlockSizeWarning = clearAlarms && hasActiveBlockSizeWarning(tapeCartridge);
            gr.write(() -> {
                TapeCartridge localTapeCartridge = gr.reattach(tapeCartridge);
                TapeLibrarySlot localTapeLibrarySlot = null;
                // The source slot is emptied and flushed before the drive is filled.
                if (tapeLibrarySlot != null) {
                    localTapeLibrarySlot = gr.reattach(tapeLibrarySlot);
                    localTapeLibrarySlot.setInsertedCartridge(null);
                    gr.saveAndFlush(localTapeLibrarySlot);
                }
                final TapeLibraryDrive localLibraryDrive = gr.reattach(tapeLibraryDrive);
                // drive receives cartridge
                localLibraryDrive.setInsertedCartridge(localTapeCartridge);
                gr.saveAndFlush(localLibraryDrive);

                if (clearAlarms) {
                    localTapeCartridge.setStateInfo(keepBlockSizeWarning ? TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING : TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK);
                }

                localTapeCartridge
                        .setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                        .setLibraryDrive(localLibraryDrive)
                        .setLibrarySlot(null)
                        .setPreviousContainerVid(localTapeLibrarySlot != null ? InventoryTypeService.toVid(localTapeLibrarySlot) : null)
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                localTapeCartridge = gr.saveAndFlush(localTapeCartridge);
                if (clearAlarms) {
                    if (keepBlockSizeWarning) {
                        alerter.clearAlarmsWithPreservedEventsForItem(localTapeCartridge, EventError200.class);
                    } else {
                        checkAndClearAlarms(localTapeCartridge);
                    }
                }
                event[0] = new TapeCartridgeMovedEvent(localTapeCartridge, authenticationService.getLoggedUser().getName(), true, localLibraryDrive.getPath());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
            return gr.reattach(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Takes the cartridge offline at its device's default offline location and clears its device.
     * A cartridge without a device fails when that location is read. Unlike
     * markCartridgeAsOffline, this does not empty the slot or drive that references the cartridge.
     */
    @Transactional(readOnly = false)
    public TapeCartridge ejectCartridge(TapeCartridge tapeCartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            gr.write(() -> {
                TapeCartridge localTapeCartridge = gr.reattach(tapeCartridge);
                TapeLocation offlineLocation = gr.reattach(localTapeCartridge.getDevice().getDefaultOfflineLocation());

                setOfflineCartridge(localTapeCartridge, offlineLocation);

                localTapeCartridge = gr.save(localTapeCartridge);

                // setOfflineCartridge leaves the state info alone, so alarms are cleared only if
                // it was already OK.
                checkAndClearAlarms(localTapeCartridge);
            });
            return gr.reattach(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Looks up, through the library service, any slot and any drive that still reference the
     * cartridge and empties each one found. A cartridge referenced by neither passes through
     * untouched.
     */
    @Transactional(readOnly = false)
    public void ejectCartridgeOutContainer(@NN TapeCartridge cartridge) throws TapeLibraryServiceException {
        TapeLibrarySlot slot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
        if (slot != null) {
            slot.setInsertedCartridge(null);
            gr.saveAndFlush(slot);
        }
        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
        if (drive != null) {
            drive.setInsertedCartridge(null);
            gr.saveAndFlush(drive);
        }
    }

    /**
     * Records the identity written to the media by initialisation: the new uuid, the previous uuid
     * in a spanning chain, and the block size. It sets the cartridge to an empty, supported, OK
     * and ONLINE state.
     */
    @Transactional(readOnly = false)
    public TapeCartridge updateOnSucceededInitialize(TapeCartridge tapeCartridge, final String newUuid, final String newPreviousUuid, final int blockSize)
            throws TapeCartridgeServiceException {
        Throwable t;
        try {
            gr.write(() -> {
                TapeCartridge cartridge = gr.reattach(tapeCartridge);
                cartridge
                        .setUuid(newUuid)
                        .setPreviousUuid(newPreviousUuid)
                        .setState(TAPE_CARTRIDGE_STATE.BACKUP_EMPTY)
                        .setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK)
                        .setContents(TAPE_CARTRIDGE_CONTENTS.SUPPORTED)
                        .setBlockSize(blockSize)
                        .setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                        .setUpdated(DatetimeUtils.getCurrentDatetime());

                // A user-set name is kept; only a cartridge with no persisted name is named after
                // its new uuid.
                if (StringUtils.isEmpty(cartridge.getPersistedName())) {
                    cartridge.setName(newUuid);
                }

                gr.save(cartridge);
            });
            // Runs after the callback returns. The state info was set to OK, so all alarms for the
            // cartridge are cleared.
            checkAndClearAlarms(gr.reattach(tapeCartridge));
            return gr.reattach(tapeCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Records the failure through updateOnFailedAction. A write-protected cartridge is then also
     * protected through updateProtect, which runs its own gr.write callback and publishes a
     * protected event.
     */
    @Transactional(readOnly = false)
    public TapeCartridge updateOnFailedInitialize(TapeCartridge cartridge, final TAPE_CARTRIDGE_STATE_INFO stateInfo, final boolean isWriteProtected)
            throws TapeCartridgeServiceException {
        Throwable t;
        try {
            cartridge = updateOnFailedAction(cartridge, stateInfo);
            if (isWriteProtected) {
                updateProtect(cartridge.getId(), true);
            }
            return gr.reattach(cartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Returns a cartridge to blank media. Identity, contents, dates and free space are reset,
     * every part on it is detached, and each savepoint that had a part here is deleted together
     * with its parts on other cartridges. Backup objects are then pruned as in markAsFree. Before
     * being wrapped, a failure is also logged through the alerter.
     */
    @Transactional(readOnly = false)
    public TapeCartridge eraseCartridge(TapeCartridge cartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {

            gr.write(() -> {
                // Locks the backup objects touched by this cartridge before the cartridge is
                // reattached and changed.
                tapeCartridgeEraseDao.lockAffectedBackupObjects(cartridge.getId());
                TapeCartridge localCartridge = gr.reattach(cartridge);

                Set<Long> boIds = new HashSet<>();
                Map<Long, Set<Savepoint>> affectedSavepointsByBo = new HashMap<>();
                // Same detach-and-group loop as in markAsFree; affectedSavepointsByBo later
                // decides which savepoints are deleted outright.
                for (Iterator<TapeBackup> iterator = localCartridge.getTapeBackups().iterator(); iterator.hasNext(); ) {
                    TapeBackup tapeBackup = iterator.next();
                    Savepoint savepoint = tapeBackup.getSavepoint();
                    Long boId = savepoint.getBackupObjectSavepointId();
                    boIds.add(boId);
                    affectedSavepointsByBo.computeIfAbsent(boId, key -> new HashSet<>()).add(savepoint);
                    iterator.remove();
                    removeLoadedSavepointTapePart(savepoint, tapeBackup);
                }
                // Free space returns to the full capacity, the block size is cleared until the
                // next initialisation, and the protected, marked-as-free and retired dates are all
                // cleared, so a retired cartridge becomes selectable again.
                localCartridge
                        .setUuid(null)
                        .setPreviousUuid(null)
                        .setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                        .setState(TAPE_CARTRIDGE_STATE.AVAILABLE)
                        .setContents(TAPE_CARTRIDGE_CONTENTS.EMPTY)
                        .setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK)
                        .setType(TAPE_CARTRIDGE_TYPE.RW)
                        .setFreeSpace(localCartridge.getCapacity())
                        .setBlockSize(null)
                        .setProtectedDate(null)
                        .setMarkedAsFreeDate(null)
                        .setRetiredDate(null)
                        .setLastWritten(null)
                        .setOverwritableAfter(null)
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                // an unidentified cartridge loses its media pool
                if (!localCartridge.isIdentified()) {
                    // An identified cartridge keeps its pool; only an unidentified one loses it.
                    localCartridge.setMediaPool(null);
                }
                gr.saveAndFlush(localCartridge);

                // Builds a lifecycle line per backup object listing all of its savepoint uuids,
                // removed or not. The result looks like [ then a new line with a tab, the backup
                // object uuid, and ["u1", "u2"], then a closing ] on its own line.
                StringBuilder logBuilder = new StringBuilder("[");
                List<String> affectedBoList = new ArrayList<>();
                List<String> forceFullJoList = new ArrayList<>();
                if (!boIds.isEmpty()) {
                    List<BackupObject> backupObjects = gr.get(BackupObject.class, boIds);
                    Set<Long> forceFullBackupIds = lockForceFullTargetSources(backupObjects, affectedSavepointsByBo);
                    for (BackupObject bo : backupObjects) {
                        // Savepoints of this backup object that had a part on the erased
                        // cartridge; the set is empty if the object is not in the map.
                        Set<Savepoint> affectedSavepoints = affectedSavepointsByBo.getOrDefault(bo.getId(), Collections.emptySet());
                        List<SourceObject> targetSourceObjects = forceFullBackupOnNextTapeRun(bo, forceFullBackupIds.contains(bo.getId()));
                        if (!targetSourceObjects.isEmpty()) {
                            affectedBoList.add(InventoryTypeService.toVid(bo));
                            forceFullJoList.addAll(
                                    targetSourceObjects.stream().map(sourceObject -> InventoryTypeService.toVid(sourceObject)).collect(Collectors.toList()));
                        }
                        logBuilder.append("\n\t" + bo.getUuid() + "[");

                        int total = bo.getSavepoints().size();
                        int removeCount = 0;
                        for (Iterator<Savepoint> spIterator = bo.getSavepoints().iterator(); spIterator.hasNext(); ) {
                            Savepoint sp = spIterator.next();
                            logBuilder.append("\"" + sp.getUuid() + "\"");
                            if (spIterator.hasNext()) {
                                logBuilder.append(", ");
                            }
                            // A savepoint goes if it had a part here, even when parts on other
                            // cartridges remain, or if it has no parts left. For example, a
                            // savepoint with parts on A and B is deleted when A is erased, and its
                            // B part is removed from B as well.
                            if (affectedSavepoints.contains(sp) || sp.getTapeBackups().isEmpty()) {
                                discardRemainingErasedSavepointParts(sp);
                                spIterator.remove();
                                removeCount++;
                            }
                        }
                        logBuilder.append("]");
                        // Same rule as in markAsFree: remove only when every savepoint went and no
                        // job targets the object; otherwise keep it, flagged when emptied.
                        if ((removeCount == total) && targetSourceObjects.isEmpty()) {
                            gr.remove(bo);
                        } else {
                            if (removeCount == total) {
                                bo.setEmptyAfterMarkAsFree(true);
                            }
                            gr.save(bo);
                        }

                    }
                    // A single flush after all backup objects are processed.
                    gr.flush();
                }
                logBuilder.append("\n]");
                alerterBackupLifecycle.l7info(Options.prefixedBy(localCartridge), "services.tape.bo.sp.lifecycle.erased", logBuilder);

                if (!forceFullJoList.isEmpty()) {
                    alerter.l7info(Options.prefixedBy(localCartridge), "services.tape.cartridge.erase.backups.force.full.jo",
                            CollectionUtils.toString(affectedBoList),
                            CollectionUtils.toString(forceFullJoList));
                }
            });

            // Done after the callback. The state info is OK, so all alarms are cleared, and the
            // unscanned-cartridge alarm is recomputed because the erased cartridge may have
            // counted toward it.
            TapeCartridge newCartridge = gr.reattach(cartridge);
            checkAndClearAlarms(newCartridge);

            // correct unscanned cartridges
            checkUnscannedCartridges();
            return gr.reattach(newCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            alerter.error(t);
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Skips the savepoint side when its part collection is not initialised, so detaching one part
     * does not force that whole collection to load.
     */
    private void removeLoadedSavepointTapePart(Savepoint savepoint, TapeBackup tapeBackup) {
        if (Hibernate.isInitialized(savepoint.getTapeBackups())) {
            savepoint.getTapeBackups().remove(tapeBackup);
        }
    }

    /**
     * Deletes the parts a savepoint still has on other cartridges. It works on a copy because the
     * savepoint's own list is cleared before the parts are removed; an empty list returns at once.
     */
    private void discardRemainingErasedSavepointParts(Savepoint savepoint) {
        List<TapeBackup> remainingParts = new ArrayList<>(savepoint.getTapeBackups());
        if (remainingParts.isEmpty()) {
            return;
        }

        for (TapeBackup tapeBackup : remainingParts) {
            // Each other cartridge's list is edited only when Hibernate reports it initialised,
            // for the same reason as in removeLoadedSavepointTapePart.
            List<TapeBackup> cartridgeParts = tapeBackup.getTapeCartridge().getTapeBackups();
            if (Hibernate.isInitialized(cartridgeParts)) {
                cartridgeParts.remove(tapeBackup);
            }
        }
        savepoint.getTapeBackups().clear();
        gr.remove(remainingParts.toArray(new TapeBackup[0]));
    }

    /**
     * Decides for each backup object whether its jobs need a full backup, then locks all target
     * source objects of those objects in one call, before any are changed. It returns the ids that
     * need the full backup. The lock call is made even when no object qualifies.
     */
    private Set<Long> lockForceFullTargetSources(List<BackupObject> backupObjects, Map<Long, Set<Savepoint>> affectedSavepointsByBo) throws TapeBackupServiceException {
        List<String> targetVids = new ArrayList<>();
        Set<Long> forceFullBackupIds = new HashSet<>();
        for (BackupObject backupObject : backupObjects) {
            if (shouldForceFullBackupOnNextTapeRun(backupObject, affectedSavepointsByBo.getOrDefault(backupObject.getId(), Collections.emptySet()))) {
                targetVids.add(InventoryTypeService.toVid(backupObject));
                forceFullBackupIds.add(backupObject.getId());
            }
        }
        tapeCartridgeEraseDao.lockTargetSourceObjectsForBackups(targetVids);
        return forceFullBackupIds;
    }

    /**
     * Finds the job objects and child job objects whose target vid is this backup object's vid,
     * sets flag 2 on each and clears its custom state. It saves them only when any were found and
     * returns them; it returns an empty list when forceFull is false.
     */
    private List<SourceObject> forceFullBackupOnNextTapeRun(BackupObject backupObject, boolean forceFull) {
        if (!forceFull) {
            return Collections.emptyList();
        }
        String backupObjectVid = InventoryTypeService.toVid(backupObject);
        List<SourceObject> targetSourceObjects = new ArrayList<>();
        targetSourceObjects.addAll(gr.getMultipleByAttribute(JobObject.class, null, "targetVid", backupObjectVid));
        targetSourceObjects.addAll(gr.getMultipleByAttribute(ChildJobObject.class, null, "targetVid", backupObjectVid));
        for (SourceObject sourceObject : targetSourceObjects) {
            // flag 2 requests a full backup on the next run
            sourceObject.setFlag(2L, true);
            sourceObject.setCustomState(null);
        }
        if (!targetSourceObjects.isEmpty()) {
            gr.save(targetSourceObjects);
        }
        return targetSourceObjects;
    }

    /**
     * Walks the chain back from the newest usable savepoint until it reaches a full savepoint. It
     * returns false only if every link is intact, unaffected by this cartridge and correctly
     * linked. Any missing, broken, duplicate or looping link returns true, as do an empty
     * savepoint list and the lack of a usable latest savepoint.
     */
    private boolean shouldForceFullBackupOnNextTapeRun(BackupObject backupObject, Collection<Savepoint> affectedSavepoints) throws TapeBackupServiceException {
        List<Savepoint> savepoints = backupObject.getSavepoints();
        if (CollectionUtils.isNullOrEmpty(savepoints)) {
            return true;
        }

        Savepoint latestSavepoint = null;
        Map<String, Savepoint> savepointsByUuid = new HashMap<>();
        Set<String> duplicateSavepointUuids = new HashSet<>();
        // Scans from the end, treating later list entries as newer. putIfAbsent keeps the newest
        // instance per uuid, and a second distinct instance with the same uuid marks that uuid as
        // duplicate.
        for (int i = savepoints.size() - 1; i >= 0; i--) {
            Savepoint savepoint = savepoints.get(i);
            if (StringUtils.isNotBlank(savepoint.getUuid())) {
                Savepoint duplicate = savepointsByUuid.putIfAbsent(savepoint.getUuid(), savepoint);
                if (duplicate != null && duplicate != savepoint) {
                    duplicateSavepointUuids.add(savepoint.getUuid());
                }
            }
            // The latest savepoint is the newest one that is not pending removal and whose check
            // state is absent or not a federated-repository invalid state.
            if (latestSavepoint == null && (savepoint.getCheckState() == null || !savepoint.getCheckState().isFederatedRepositoryInvalidState())
                    && !savepoint.isPendingRemoval()) {
                latestSavepoint = savepoint;
            }
        }
        if (latestSavepoint == null) {
            return true;
        }

        // An affected savepoint is matched by instance, by id or by uuid, so a match holds whether
        // the chain has the same object, another object for the same row, or an object known only
        // by uuid.
        Set<Savepoint> affectedInstances = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Long> affectedIds = new HashSet<>();
        Set<String> affectedUuids = new HashSet<>();
        for (Savepoint savepoint : affectedSavepoints) {
            affectedInstances.add(savepoint);
            if (savepoint.getId() != null) {
                affectedIds.add(savepoint.getId());
            }
            if (StringUtils.isNotBlank(savepoint.getUuid())) {
                affectedUuids.add(savepoint.getUuid());
            }
        }

        // Example: INC u3 (previous u2), then INC u2 (previous u1), then FULL u1, all intact and
        // unaffected, gives false at u1. If u2 had a part on this cartridge, the walk returns true
        // at u2.
        Set<String> visitedSavepointUuids = new HashSet<>();
        Savepoint currentSavepoint = latestSavepoint;
        while (currentSavepoint != null) {
            if (affectedInstances.contains(currentSavepoint) || affectedIds.contains(currentSavepoint.getId())
                    || affectedUuids.contains(currentSavepoint.getUuid())) {
                return true;
            }
            if (!isIntactTapeSavepoint(currentSavepoint)) {
                return true;
            }
            if (Savepoint.TYPE.FULL == currentSavepoint.getType()) {
                return false;
            }
            // A non-incremental, non-full type, a blank uuid or previous uuid, a duplicated
            // previous uuid, or a uuid already visited all force a full backup.
            if (Savepoint.TYPE.INCREMENTAL != currentSavepoint.getType() || StringUtils.isBlank(currentSavepoint.getUuid())
                    || StringUtils.isBlank(currentSavepoint.getPreviousUuid())
                    || duplicateSavepointUuids.contains(currentSavepoint.getPreviousUuid())
                    || !visitedSavepointUuids.add(currentSavepoint.getUuid())) {
                return true;
            }
            // An unknown previous uuid yields null, which ends the loop and falls through to true.
            currentSavepoint = savepointsByUuid.get(currentSavepoint.getPreviousUuid());
        }
        return true;
    }

    /**
     * A savepoint is intact when it is accessible, tapeBackupService counts it as fully present,
     * and none of its parts is corrupted or inaccessible.
     */
    private boolean isIntactTapeSavepoint(Savepoint savepoint) throws TapeBackupServiceException {
        return savepoint.isAccessible() && tapeBackupService.isFullySavepoint(savepoint)
                && savepoint.getTapeBackups().stream().noneMatch(tapeBackup -> tapeBackup.isCorrupted() || tapeBackup.isInaccessible());
    }

    /**
     * Cartridges that can still be recognised by uuid or barcode are kept as offline records at
     * the device's default offline location, or at their pool's default when the device has none.
     * The others go through removeOrMarkAsOffline, which deletes them when no job blocks it.
     */
    @Transactional(readOnly = false)
    public void updateCartridgesOnDeviceDetachedOrRemoved(TapeDevice device) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeLocation defaultOfflineLocation = device.getDefaultOfflineLocation() == null ? null : gr.reattach(device.getDefaultOfflineLocation());

            List<TapeCartridge> cartridges = getByDevice(device);

            List<TapeCartridge> offlineCartridges = new ArrayList<>();
            List<TapeCartridge> removedCartridges = new ArrayList<>();
            for (TapeCartridge cartridge : cartridges) {
                if (canIdentify(cartridge)) {
                    offlineCartridges.add(cartridge);
                } else {
                    removedCartridges.add(cartridge);
                }
            }

            if (!offlineCartridges.isEmpty()) {
                markCartridgesAsOffline(offlineCartridges, defaultOfflineLocation);
            }
            if (!removedCartridges.isEmpty()) {
                removeCartridges(removedCartridges, defaultOfflineLocation);
            }
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Applies a scan result. When scanned is true it maps the plugin state and creates or updates
     * the backup objects found. The state info becomes OK unless the contents are UNKNOWN. The
     * cartridge is then set ONLINE with a fresh backup count, given a default name, saved and
     * followed up with alarms, the unscanned count and the overwritable date before the event is
     * raised.
     */
    public TapeCartridge updateOnScanFinished(TapeCartridge cartridge, @N final PluginTapeCartridge pluginCartridge, @N final Collection<AbstractPluginBackupObject> backupObjects,
                                              final boolean scanned) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridgeScannedEvent event[] = new TapeCartridgeScannedEvent[1];
            gr.write(() -> {
                TapeCartridge localCartridge = gr.reattach(cartridge);
                if (scanned) {
                    // A null supported state leaves the stored state as it is; a value outside the
                    // three mapped ones fails the whole update.
                    if (pluginCartridge.getSupportedState() != null) {
                        TAPE_CARTRIDGE_STATE state;
                        switch (pluginCartridge.getSupportedState()) {
                            case EMPTY:
                                state = TAPE_CARTRIDGE_STATE.BACKUP_EMPTY;
                                break;
                            case NOT_EMPTY:
                                state = TAPE_CARTRIDGE_STATE.BACKUP;
                                break;
                            case FULL:
                                state = TAPE_CARTRIDGE_STATE.BACKUP_FULL;
                                break;
                            default:
                                throw new FeatureNotSupportedException("Tape content supported state unsupported");
                        }
                        localCartridge.setState(state);
                    }

                    if (backupObjects != null && !backupObjects.isEmpty()) {
                        for (AbstractPluginBackupObject pbo : backupObjects) {
                            CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdateTapeBackup(localCartridge, pbo);
                            // The cartridge is reattached after each create-or-update, so the next
                            // plugin backup object works on a current instance.
                            localCartridge = gr.reattach(localCartridge);
                            backupObjectService.decryptHashByKms(updateResponse.getBackupObject());
                        }
                    }

                    tapeBackupService.updateBackupState(cartridge, Hierarchical.CONDITION.NORMAL);
                }
                // Also runs when scanned is false.
                if (localCartridge.getContents() != TAPE_CARTRIDGE_CONTENTS.UNKNOWN) {
                    localCartridge.setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK);
                }

                localCartridge.setStatus(TAPE_CARTRIDGE_STATUS.ONLINE).setNumberOfBackups(tapeBackupService.getListBoByTapeCartridge(cartridge).size())
                        .setUpdated(DatetimeUtils.getCurrentDatetime());

                // A user-set name is kept. Otherwise the barcode is used, or the uuid when the
                // barcode is empty.
                if (StringUtils.isEmpty(localCartridge.getPersistedName())) {
                    localCartridge.setName(StringUtils.isEmpty(cartridge.getBarcode()) ? cartridge.getUuid() : cartridge.getBarcode());
                }

                localCartridge = gr.save(localCartridge);

                // All three follow-ups run inside the callback, before the scanned event is built.
                checkAndClearAlarms(localCartridge);
                checkUnscannedCartridges();
                updateOverWritable(localCartridge);

                event[0] = new TapeCartridgeScannedEvent(localCartridge, authenticationService.getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
            return gr.reattach(cartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Repair routine: cartridges in an online status that have no device are set OFFLINE, and the
     * count is logged. Like the other resolve methods it logs any failure instead of throwing it.
     */
    @Transactional
    public void resolveNonDeviceRef() {
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "status", TapeCartridge.ONLINE_STATUSES, "device", null);
            if (cartridges.size() == 0) {
                return;
            }
            for (TapeCartridge cartridge : cartridges) {
                cartridge.setStatus(TAPE_CARTRIDGE_STATUS.OFFLINE);
            }
            gr.save(cartridges);

            alerter.l7info("services.tape.cartridge.resolve.offline.cartridges", cartridges.size());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Every cartridge still in an operating status is set to ERROR, and the count is logged.
     */
    @Transactional
    public void resolveCartridgeByOperationWasBroken() {
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "status", TapeCartridge.OPERATING_STATUSES);
            if (cartridges.size() == 0) {
                return;
            }
            for (TapeCartridge cartridge : cartridges) {
                cartridge.setStatus(TAPE_CARTRIDGE_STATUS.ERROR);
            }
            gr.save(cartridges);

            alerter.l7info("services.tape.cartridge.resolve.operation.were.broken", cartridges.size());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Clears cartridge-type alarms whose target id no longer exists as a cartridge. For example,
     * alarms for ids 5 and 8 with only cartridge 5 present clear the alarms for 8.
     */
    @Transactional
    public void resolveUnclearedAlarms() {
        try {
            alerter.l7info("services.tape.cartridge.resolve.uncleared.alarms");
            List<Long> lParams = eventDataMiningService.getAlarmLParamsByRParam(ResourceConstants.TYPE.TAPE_CARTRIDGE);
            if (lParams != null && lParams.size() > 0) {
                for (Long lParam : lParams) {
                    if (!gr.exists(TapeCartridge.class, lParam)) {
                        alerter.clearAlarmsByLRParam(lParam, ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid());
                        alerter.l7info("services.tape.cartridge.resolve.uncleared.alarms.cartridge.id", lParam);
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Recomputes the overwritable date for every cartridge in a backup state. One failure ends the
     * loop, so the remaining cartridges are skipped.
     */
    @Transactional
    public void resolveOverwritableDate() {
        try {
            alerter.l7info("services.tape.cartridge.resolve.tape.overwritable.start");
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "state", TapeCartridge.BACKUP_STATES);
            for (TapeCartridge cartridge : cartridges) {
                updateOverWritable(cartridge);
            }
            alerter.l7info("services.tape.cartridge.resolve.tape.overwritable.finished");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The running scan is looked up by the cartridge vid and stopped through its progress listener
     * with the given reason. If no operation exists, this is only logged.
     */
    public void stopScanCartridge(final String cartridgeVid, Object reason) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            Operation scanCartridgeOperation = operationService.getUnique(cartridgeVid);
            if (scanCartridgeOperation != null) {
                scanCartridgeOperation.getProgressListener().stop(reason);
            } else {
                alerter.l7info("services.tape.cartridge.scan.operation.not.existed", cartridgeVid);
            }
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Removal is allowed only when no job in any filter category depends on the cartridge; the
     * blocking jobs are returned for display.
     */
    public OperationCheckResponse canRemove(TapeCartridge tapeCartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(tapeCartridge, Job.FILTER_TYPE.ALL));
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());

        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * canErase and canMarkAsFree run the same tapeBackupService check with no job time and differ
     * only in which flag of its response they report.
     */
    public OperationCheckResponse canErase(TapeCartridge tapeCartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            CheckEraseCartridgeResponse response = tapeBackupService.canEraseCartridge(tapeCartridge, null);
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.isCanErase());
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public OperationCheckResponse canMarkAsFree(TapeCartridge tapeCartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            CheckEraseCartridgeResponse response = tapeBackupService.canEraseCartridge(tapeCartridge, null);
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.isCanMarkAsFree());
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A pure check on loaded fields: an ONLINE, rewritable, supported cartridge in a non-full
     * backup state that is not marked free, read-only, cleaning or retired.
     */
    @Transactional(readOnly = true)
    public boolean validToContinueWriteDataToPreviousCartridge(TapeCartridge cartridge) {
        return cartridge.getStatus() == TAPE_CARTRIDGE_STATUS.ONLINE
                && cartridge.getType() == TAPE_CARTRIDGE_TYPE.RW
                && cartridge.getContents() == TAPE_CARTRIDGE_CONTENTS.SUPPORTED
                && (cartridge.getState() == TAPE_CARTRIDGE_STATE.BACKUP || cartridge.getState() == TAPE_CARTRIDGE_STATE.BACKUP_EMPTY)
                && !cartridge.isMarkedAsFree()
                && !cartridge.isReadOnlyCartridge()
                && !cartridge.isCleaningCartridge()
                && cartridge.getRetiredDate() == null;
    }

    /**
     * An offline cartridge is always outside. For a device target, the cartridge's device id is
     * compared; otherwise the target is treated as a media pool and the cartridge's pool id is
     * compared, with no pool counting as outside.
     */
    @Transactional(readOnly = true)
    public boolean isOutsideTargetStorage(TapeCartridge cartridge, TargetTapeBackupStorage tapeBackupStorage) {
        cartridge = gr.reattach(cartridge);
        tapeBackupStorage = gr.reattach(tapeBackupStorage);

        if (TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE == cartridge.getStatus()) {
            return true;
        }

        if (tapeService.isDevice(tapeBackupStorage)) {
            TapeDevice targetTapeDevice = gr.reattach(cartridge.getDevice());
            return targetTapeDevice.getId().longValue() != tapeBackupStorage.getId().longValue();
        } else {
            TapeMediaPool cartridgeMediapool = gr.reattach(cartridge.getMediaPool());
            if (cartridgeMediapool != null) {
                return cartridgeMediapool.getId().longValue() != tapeBackupStorage.getId().longValue();
            } else {
                return true;
            }
        }
    }

    /**
     * True when any cartridge on the device is busy scanning, erasing, reading, writing or moving,
     * or is in error.
     */
    @Transactional(readOnly = true)
    public boolean needToRefresh(TapeDevice tapeDevice) throws TapeCartridgeServiceException {
        try {
            List<TapeCartridge> cartridges = getByDevice(tapeDevice);
            List<TapeCartridge.TAPE_CARTRIDGE_STATUS> refreshStatuses = arl(TAPE_CARTRIDGE_STATUS.SCANNING, TAPE_CARTRIDGE_STATUS.ERASING,
                    TAPE_CARTRIDGE_STATUS.READING, TAPE_CARTRIDGE_STATUS.WRITING, TAPE_CARTRIDGE_STATUS.MOVING, TAPE_CARTRIDGE_STATUS.ERROR);
            return cartridges.stream().anyMatch(c -> refreshStatuses.contains(c.getStatus()));
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Lock reasons on the cartridge itself win. Only when it has none are the standalone drive
     * device or the library drive holding it checked. Returns the first reason from the chosen
     * status, or null.
     */
    @Transactional(readOnly = true)
    public LOCK_REASON isLocked(TapeCartridge cartridge) {
        cartridge = gr.reattach(cartridge);
        LockedStatus lockedStatus = lockService.getLockedStatus(cartridge);
        if (CollectionUtils.isNullOrEmpty(lockedStatus.getLockReasons())) {
            TapeDevice tapeDevice = cartridge.getDevice();
            if (tapeService.isStandaloneDrive(tapeDevice)) {
                lockedStatus = lockService.getLockedStatus(tapeDevice);
            } else {
                TapeLibraryDrive drive = cartridge.getLibraryDrive();
                if (drive != null) {
                    lockedStatus = lockService.getLockedStatus(drive);
                }
            }
        }

        if (CollectionUtils.isNotNullAndNotEmpty(lockedStatus.getLockReasons())) {
            return lockedStatus.getLockReasons().iterator().next();
        }
        return null;
    }

    /**
     * Builds an exclusive request with true as the third argument, the value lockGrantedExclusive
     * passes as false. It returns the container from lockService whether or not the lock was
     * granted.
     */
    public LockContainer lockExclusive(TapeCartridge tapeCartridge, LockOwner owner, LOCK_REASON lockReason) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            LockRequest lockRequest = LockRequest.exclusive(tapeCartridge, owner, true, lockReason);
            return lockService.lock(arl(lockRequest), null);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Returns the result only when the lock is granted. Otherwise it logs the first current lock
     * reason and returns null. A failure while reading that reason is logged and does not change
     * the null return.
     */
    public LockResult lockGrantedExclusive(TapeCartridge cartridge, LockOwner lockOwner, LOCK_REASON lockReason) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            LockResult lockResult = lockService.lock(LockRequest.exclusive(cartridge, lockOwner, false, lockReason));
            if (lockResult.granted()) {
                alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.locking.locked", lockOwner, lockReason);
                return lockResult;
            }

            try {
                LockedStatus lockedStatus = lockService.getLockedStatus(cartridge);
                if (!lockedStatus.getLockReasons().isEmpty()) {
                    alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.locking.reject", lockedStatus.getLockReasons().iterator().next());
                }
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            return null;

        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The busy exception is thrown outside the try, so it reaches the caller unwrapped, while
     * failures of the lock call itself are wrapped.
     */
    public LockContainer lockExclusiveAndExceptionIfNotGranted(TapeCartridge tapeCartridge, LockOwner owner, LOCK_REASON lockReason, boolean bindToThread)
            throws TapeCartridgeServiceException, TapeCartridgeBusyException {
        LockContainer lockContainer;
        try {
            LockRequest lockRequest = LockRequest.exclusive(tapeCartridge, owner, bindToThread, lockReason);
            lockContainer = lockService.lock(arl(lockRequest), null);

        } catch (final Throwable catchedException) {
            throw new TapeCartridgeServiceException(catchedException);
        }
        if (lockContainer.notGranted()) {
            throw new TapeCartridgeBusyException(Lang.get("services.tape.lock.cartridge.not.granted"));
        }
        return lockContainer;
    }

    /**
     * List order is preference order. Cartridges already locked are skipped without a request, and
     * errors on one cartridge are logged before the next is tried. Returns the first granted
     * result, or null for an empty list or when none is granted.
     */
    private LockResult lockGrantedExclusiveOneToUse(List<TapeCartridge> cartridges, LockOwner lockOwner, LOCK_REASON lockReason) {
        if (cartridges == null || cartridges.isEmpty()) {
            return null;
        }
        LockResult lockResult;
        for (TapeCartridge cartridge : cartridges) {
            if (lockService.isLocked(cartridge)) {
                continue;
            }

            try {
                lockResult = lockGrantedExclusive(cartridge, lockOwner, lockReason);
                if (lockResult == null) {
                    continue;
                }
                return lockResult;
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

        return null;
    }

    public int countCartridges(TapeDevice device) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getInstanceCount(TapeCartridge.class, null, "device", device);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    public int countCartridges(TapeMediaPool mediaPool) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getInstanceCount(TapeCartridge.class, null, "mediaPool", mediaPool);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The count is taken inside a gr.read callback. The old alarm is always dismissed and a new
     * one raised only for a positive count, so a count of zero leaves no alarm.
     */
    public void checkUnscannedCartridges() throws TapeCartridgeServiceException {
        Throwable t;
        try {
            final int[] count = new int[1];
            gr.read(() -> {
                count[0] = listUnscannedCartridgeIds().size();
            });
            alerter.dismissAlarmsWithName(TapeCartridgeUnknownBackupsEvent.class);
            if (count[0] > 0) {
                alerter.alarmWarning(EventConstants.SOURCE.TAPE, new TapeCartridgeUnknownBackupsEvent(count[0]));
            }
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Ids of supported cartridges in BACKUP_OLD state that are not offline and sit in a device
     * whose state is OK or WARNING, which is attached and not updating.
     */
    @Transactional(readOnly = true)
    public List<Long> listUnscannedCartridgeIds() throws TapeCartridgeServiceException {
        Throwable t;
        try {
            List<TapeCartridge> cartridgeList = gr.getMultipleByAttribute(TapeCartridge.class, null, "contents", TAPE_CARTRIDGE_CONTENTS.SUPPORTED, "state",
                    TAPE_CARTRIDGE_STATE.BACKUP_OLD);
            return cartridgeList.stream().filter(cartridge -> {
                boolean filtered = TAPE_CARTRIDGE_STATUS.OFFLINE != cartridge.getStatus();
                if (filtered) {
                    filtered = (cartridge.getDevice().getStateInfo().getState() == Stateful.STATE.OK || cartridge.getDevice().getStateInfo().getState() == Stateful.STATE.WARNING)
                            && cartridge.getDevice().getStateInfo().getStatus() != StateInfo.STATUS.UPDATING && cartridge.getDevice().getStateInfo().getAttached();
                }
                return filtered;
            }).map(TapeCartridge::getId).collect(Collectors.toList());
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A null id returns null without a lookup.
     */
    public TapeCartridge getById(@N Long id) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            if (id == null) {
                return null;
            }
            return gr.get(TapeCartridge.class, id);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getByDevice(TapeDevice device) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, "device", device);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Collects every savepoint id of the backup object, finds the tape parts of those savepoints
     * and returns their distinct cartridges. Errors are logged and give an empty set.
     */
    public Set<TapeCartridge> getListByBo(BackupObject backupObject) {
        try {
            List<Long> spIdList = backupObjectService.getSavepointIds(backupObject);
            List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class, Restriction.withAlias("savepoint"), "savepoint.id", spIdList);

            return tapeBackups.stream().map(TapeBackup::getTapeCartridge).collect(Collectors.toSet());

        } catch (final Throwable t) {
            alerter.error(t);
            return new HashSet<>();
        }
    }

    /**
     * Uses the first part of the backup object's last savepoint. Returns null when the object, its
     * last savepoint or its parts are missing.
     */
    @Transactional(readOnly = true)
    public TapeCartridge getLastCartridgeByBo(BackupObject bo) {
        if (bo == null) {
            return null;
        }
        bo = gr.reattach(bo);
        if (bo == null) {
            return null;
        }
        Savepoint lastSavepoint = bo.getLastSavepoint();
        if (lastSavepoint != null && !CollectionUtils.isNullOrEmpty(lastSavepoint.getTapeBackups())) {
            TapeBackup tapeBackup = lastSavepoint.getTapeBackups().get(0);
            return tapeBackup != null && tapeBackup.getTapeCartridge() != null ? gr.reattach(tapeBackup.getTapeCartridge()) : null;
        } else {
            return null;
        }
    }

    /**
     * A savepoint that does not span cartridges starts on its first part's cartridge. A cross-tape
     * savepoint starts on the first linked part's cartridge. If its part chain is incomplete,
     * TapePartChainIncompleteException is thrown to the caller unwrapped, because it is caught
     * ahead of the general handler.
     */
    public TapeCartridge getFirstCartridgeBySavepoint(final Savepoint sp) throws TapeCartridgeServiceException {
        try {
            return (TapeCartridge) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    Savepoint localSp;
                    localSp = gr.reattach(sp);

                    if (localSp.isNonCrossTape()) {
                        return (T) gr.reattach(localSp.getTapeBackups().get(0).getTapeCartridge());
                    } else {
                        if (localSp.isTapePartChainMissing()) {
                            throw new TapePartChainIncompleteException(localSp);
                        } else {
                            return (T) gr.reattach(localSp.getLinkedTapeBackups().get(0).getTapeCartridge());
                        }
                    }
                }
            });
        } catch (TapePartChainIncompleteException e) {
            throw e;
        } catch (final Throwable catchedException) {
            throw new TapeCartridgeServiceException(catchedException);
        }
    }

    /**
     * Tries the sources in a fixed order and stops at the first granted lock. When the setting
     * parses as true, expired cartridges come first; then empty or fully incomplete ones; then
     * marked-as-free, then available ones in the target. For a media pool target, free tapes
     * outside any pool come last. The choice is logged, with a not-available text when nothing is
     * found.
     */
    @Transactional(readOnly = true)
    public LockResult selectAndLockNewEmptyCartridge(final TargetTapeBackupStorage targetStorage, final LockOwner lockOwner, LOCK_REASON lockReason, DateTime jobDatetime)
            throws TapeCartridgeServiceException {
        Throwable t;
        try {
            LockResult lockResult = null;

            alerter.l7info("services.tape.cartridge.selecting.empty", targetStorage.getName());

            // select by overwritableAfter date
            String autoErase = settingsService.getValue("system.tape.auto.erase.expired");
            // Boolean.parseBoolean gives false for null or any text other than true, ignoring
            // case, so a missing setting skips this source.
            if (Boolean.parseBoolean(autoErase)) {
                lockResult = selectAndLockByOverwritableDate(targetStorage, jobDatetime, lockOwner, lockReason);
            }

            // select by empty cartridges with incomplete backup
            if (lockResult == null) {
                lockResult = selectAndLockCartridgeWithIncompleteBackups(targetStorage, lockOwner, lockReason);
            }

            // select by marked as free
            if (lockResult == null) {
                List<TapeCartridge> cartridges = getSortedByMarkedAsFree(targetStorage);
                lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
            }

            // select by available
            if (lockResult == null) {
                List<TapeCartridge> cartridges = getSortedOnlineCartridgesBy(targetStorage, arl(TAPE_CARTRIDGE_STATE.AVAILABLE));
                lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
            }

            if (lockResult == null) {
                if (tapeService.isMediaPool(targetStorage)) {
                    lockResult = selectAndLockEmptyCartridgeFromNonMediaPool((TapeMediaPool) targetStorage, lockOwner, lockReason);
                }
            }

            alerter.l7info("services.tape.cartridge.selected.empty", targetStorage.getName(), lockResult == null ? Lang.get("common.na") : lockResult);
            return lockResult;
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Used only when the pool allows free tapes to be added automatically. It looks among
     * cartridges with no pool, in the order empty backup, then marked-as-free, then available.
     */
    private LockResult selectAndLockEmptyCartridgeFromNonMediaPool(final TapeMediaPool mediaPool, final LockOwner lockOwner, LOCK_REASON lockReason)
            throws TapeCartridgeServiceException {
        List<TapeCartridge> cartridges;
        LockResult lockResult = null;
        if (mediaPool.getAutoAddFreeTapes()) {
            cartridges = getSortedCartridgesNotBelongMediaPool(TAPE_CARTRIDGE_STATE.BACKUP_EMPTY);
            lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
            if (lockResult != null) {
                return lockResult;
            }

            // select by marked as free
            cartridges = getSortedCartridgesNotBelongMediaPool(TAPE_CARTRIDGE_STATE.MARKED_AS_FREE);
            lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
            if (lockResult != null) {
                return lockResult;
            }

            // select by available
            cartridges = getSortedCartridgesNotBelongMediaPool(TAPE_CARTRIDGE_STATE.AVAILABLE);
            lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
        }
        return lockResult;
    }

    /**
     * Marked-as-free candidates drop only protected ones and skip filterEmptyCartridges. The other
     * states go through that filter and return early without sorting when zero or one remain.
     * sortByMultipleDevices also drops any candidate without a device.
     */
    private List<TapeCartridge> getSortedCartridgesNotBelongMediaPool(@NN TAPE_CARTRIDGE_STATE state) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "status", TAPE_CARTRIDGE_STATUS.ONLINE, "type", TAPE_CARTRIDGE_TYPE.RW,
                    "retiredDate", null, "state", state, "mediaPool", null);

            List<TapeCartridge> filteredCartridges = new ArrayList<>();
            if (state == TAPE_CARTRIDGE_STATE.MARKED_AS_FREE) {
                for (TapeCartridge cartridge : cartridges) {
                    if (cartridge.getProtectedDate() != null) {
                        continue;
                    }
                    filteredCartridges.add(cartridge);
                }
            } else {
                filteredCartridges = filterEmptyCartridges(cartridges);
                if (filteredCartridges.isEmpty() || filteredCartridges.size() == 1) {
                    return filteredCartridges;
                }
            }
            return sortByMultipleDevices(filteredCartridges);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Finds a partly written cartridge to append to. The block size must equal that of the
     * cartridge's own device for a pool target, or of the target device. The most recently written
     * cartridge is tried first.
     */
    @Transactional(readOnly = true)
    public LockResult selectAndLockCartridgeHasBackupState(final TargetTapeBackupStorage targetStorage, final LockOwner lockOwner, LOCK_REASON lockReason)
            throws TapeCartridgeServiceException {
        List<TapeCartridge> cartridges = getSortedOnlineCartridgesBy(targetStorage, arl(TAPE_CARTRIDGE_STATE.BACKUP, TAPE_CARTRIDGE_STATE.BACKUP_EMPTY));
        // keep only cartridges whose block size matches the block size of their device
        if (tapeService.isMediaPool(targetStorage)) {
            cartridges = cartridges.stream().filter(item -> item.getBlockSize().equals(gr.reattach(item.getDevice()).getBlockSize()))
                    .collect(Collectors.toList());
        } else if (tapeService.isDevice(targetStorage)) {
            cartridges = cartridges.stream().filter(item -> item.getBlockSize().equals(((TapeDevice) targetStorage).getBlockSize())).collect(Collectors.toList());
        }
        // Java's sorted is stable on ordered streams, so cartridges with equal last-written times
        // keep the placement order from the earlier sort.
        cartridges = sortByLastWritten(cartridges);
        return lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
    }

    /**
     * Candidates have an overwritable date before the job time, belong to the target and are not
     * retired. They are ordered by the oldest date first, and only those the backup service lets
     * erase at the job time are locked, stopping at the first granted lock.
     */
    private LockResult selectAndLockByOverwritableDate(TargetTapeBackupStorage targetStorage, DateTime jobDatetime, final LockOwner lockOwner, LOCK_REASON lockReason)
            throws TapeBackupServiceException, TapeCartridgeServiceException {
        if (targetStorage == null) {
            return null;
        }

        List<FilterCriterion> criteria = arl(
                FilterCriterion.create("overwritableAfter", FilterCriterion.TYPE.LT, jobDatetime),
                FilterCriterion.create(getTargetTapeBackupStorageField(targetStorage), FilterCriterion.TYPE.EQ, targetStorage),
                FilterCriterion.create("retiredDate", FilterCriterion.TYPE.NULL)
        );

        Filter filter = Filter.create().setCriteria(criteria).setSorts(arl("overwritableAfter")).setSortsAsc(arl(true));
        List<TapeCartridge> cartridges = gr.getListNoTotalCount(TapeCartridge.class, filter).getList();
        LockResult lockResult = null;

        for (TapeCartridge cartridge : cartridges) {
            if (!(tapeBackupService.canEraseCartridge(cartridge, jobDatetime).isCanErase())) {
                continue;
            }

            lockResult = lockGrantedExclusive(cartridge, lockOwner, lockReason);
            if (lockResult != null) {
                break;
            }
        }

        return lockResult;
    }

    /**
     * Empty backup cartridges are tried first. Failing that, a full cartridge qualifies only if
     * tapeBackupService reports it can be erased because it holds only incomplete savepoints.
     */
    private LockResult selectAndLockCartridgeWithIncompleteBackups(TargetTapeBackupStorage targetStorage, final LockOwner lockOwner, LOCK_REASON lockReason)
            throws TapeBackupServiceException, TapeCartridgeServiceException, JobServiceException {
        if (targetStorage == null) {
            return null;
        }
        List<TapeCartridge> cartridges = getSortedOnlineCartridgesBy(targetStorage, arl(TAPE_CARTRIDGE_STATE.BACKUP_EMPTY));
        LockResult lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);

        if (lockResult == null) {
            cartridges = getSortedOnlineCartridgesBy(targetStorage, arl(TAPE_CARTRIDGE_STATE.BACKUP_FULL));
            for (TapeCartridge cartridge : cartridges) {
                if (tapeBackupService.canEraseFullCartridgeContainOnlyIncompleteSavepoint(cartridge)) {
                    lockResult = lockGrantedExclusive(cartridge, lockOwner, lockReason);
                    if (lockResult != null) {
                        return lockResult;
                    }
                }
            }
        }

        return lockResult;
    }

    /**
     * Queries ONLINE, rewritable, non-retired cartridges in any of the given states on the target
     * device or pool, then filters them. Zero or one result is returned unsorted; more are ordered
     * by sortByTargetTapeBackupStorage.
     */
    private List<TapeCartridge> getSortedOnlineCartridgesBy(@NN TargetTapeBackupStorage targetStorage, @NN List<TAPE_CARTRIDGE_STATE> states)
            throws TapeCartridgeServiceException {
        Throwable t;
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "status", TAPE_CARTRIDGE_STATUS.ONLINE, "type", TAPE_CARTRIDGE_TYPE.RW,
                    "retiredDate", null, "state", states, getTargetTapeBackupStorageField(targetStorage), targetStorage);
            List<TapeCartridge> filteredCartridges = filterEmptyCartridges(cartridges);
            if (filteredCartridges.isEmpty() || filteredCartridges.size() == 1) {
                return filteredCartridges;
            }
            return sortByTargetTapeBackupStorage(targetStorage, filteredCartridges);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Drops write-once cartridges unless they are still AVAILABLE, and drops read-only and
     * marked-as-free cartridges. For example, a WORM cartridge in AVAILABLE stays, while one in
     * BACKUP_EMPTY is dropped.
     */
    private List<TapeCartridge> filterEmptyCartridges(List<TapeCartridge> cartridges) {
        List<TapeCartridge> filteredCartridges = new ArrayList<>();
        for (TapeCartridge cartridge : cartridges) {
            if ((TAPE_CARTRIDGE_TYPE.WORM == cartridge.getType() && TAPE_CARTRIDGE_STATE.AVAILABLE != cartridge.getState()) || cartridge.isReadOnlyCartridge() ||
                cartridge.isMarkedAsFree()) {
                continue;
            }
            filteredCartridges.add(cartridge);
        }
        return filteredCartridges;
    }

    /**
     * The type may be rewritable or null. Protected cartridges are skipped, and the remainder are
     * sorted even when only one remains.
     */
    private List<TapeCartridge> getSortedByMarkedAsFree(@NN TargetTapeBackupStorage targetStorage) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "status", TAPE_CARTRIDGE_STATUS.ONLINE,
                    "type", arl(TAPE_CARTRIDGE_TYPE.RW, null), "retiredDate", null,
                    "state", TAPE_CARTRIDGE_STATE.MARKED_AS_FREE, getTargetTapeBackupStorageField(targetStorage), targetStorage);
            List<TapeCartridge> filteredCartridges = new ArrayList<>();
            for (TapeCartridge cartridge : cartridges) {
                if (cartridge.getProtectedDate() != null) {
                    continue;
                }
                filteredCartridges.add(cartridge);
            }
            return sortByTargetTapeBackupStorage(targetStorage, filteredCartridges);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A pool target is sorted across devices and a library target by drive then slot. Any other
     * device target keeps the query order.
     */
    private List<TapeCartridge> sortByTargetTapeBackupStorage(TargetTapeBackupStorage targetStorage, List<TapeCartridge> cartridges) {
        if (tapeService.isMediaPool(targetStorage)) {
            return sortByMultipleDevices(cartridges);
        } else if (tapeService.isLibrary((TapeDevice) targetStorage)) {
            return sortByTapeLibrary(cartridges);
        }
        return cartridges;
    }

    /**
     * Cartridges in drives come before those in slots, each group by index, and pool-less ones are
     * moved ahead. For example, drive 0 (pooled), slot 3 (no pool) and slot 1 (pooled) become slot
     * 3, drive 0, slot 1. Cartridges in neither place go last.
     */
    private List<TapeCartridge> sortByTapeLibrary(List<TapeCartridge> cartridges) {
        List<TapeCartridge> driveCartridges = new ArrayList<>();
        List<TapeCartridge> slotCartridges = new ArrayList<>();
        List<TapeCartridge> offlineCartridges = new ArrayList<>();
        for (TapeCartridge cartridge : cartridges) {
            if (cartridge.getLibraryDrive() != null) {
                driveCartridges.add(cartridge);
            } else if (cartridge.getLibrarySlot() != null) {
                slotCartridges.add(cartridge);
            } else {
                offlineCartridges.add(cartridge);
            }
        }
        List<TapeCartridge> finalCartridges = sortByMediaPoolAndDriveAndSlot(driveCartridges, slotCartridges);
        finalCartridges.addAll(offlineCartridges);
        return finalCartridges;
    }

    /**
     * Standalone-drive cartridges come first in input order, then library cartridges in drives and
     * slots ordered as in sortByTapeLibrary, then library cartridges in neither. Cartridges
     * without a device are dropped, and null or empty input yields an empty list.
     */
    public List<TapeCartridge> sortByMultipleDevices(List<TapeCartridge> cartridges) {
        if (cartridges == null || cartridges.isEmpty()) {
            return Collections.emptyList();
        }

        List<TapeCartridge> sdriveCartridges = new ArrayList<>();
        List<TapeCartridge> libraryDriveCartridges = new ArrayList<>();
        List<TapeCartridge> librarySlotCartridges = new ArrayList<>();
        List<TapeCartridge> offlineCartridges = new ArrayList<>();
        for (TapeCartridge cartridge : cartridges) {
            TapeDevice device = cartridge.getDevice();
            if (device == null) {
                continue;
            }
            if (TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == device.getType()) {
                sdriveCartridges.add(cartridge);
            } else {
                if (cartridge.getLibraryDrive() != null) {
                    libraryDriveCartridges.add(cartridge);
                } else if (cartridge.getLibrarySlot() != null) {
                    librarySlotCartridges.add(cartridge);
                } else {
                    offlineCartridges.add(cartridge);
                }
            }
        }
        List<TapeCartridge> finalCartridges = new ArrayList<>(
                sdriveCartridges.size()
                        + libraryDriveCartridges.size()
                        + librarySlotCartridges.size()
                        + offlineCartridges.size()
        );
        finalCartridges.addAll(sdriveCartridges);
        finalCartridges.addAll(sortByMediaPoolAndDriveAndSlot(libraryDriveCartridges, librarySlotCartridges));
        finalCartridges.addAll(offlineCartridges);
        return finalCartridges;
    }


    /**
     * Only called with cartridges already known to be in a drive, so the drive reference is never
     * null here.
     */
    private List<TapeCartridge> sortByDriveIndex(List<TapeCartridge> cartridges) {
        return cartridges.stream().sorted(Comparator.comparing(cartridge -> cartridge.getLibraryDrive().getIndex())).collect(Collectors.toList());
    }


    private List<TapeCartridge> sortBySlotIndex(List<TapeCartridge> cartridges) {
        return cartridges.stream().sorted(Comparator.comparing(cartridge -> cartridge.getLibrarySlot().getIndex())).collect(Collectors.toList());
    }

    /**
     * A stable partition: cartridges without a pool keep their relative order and come before all
     * pooled ones.
     */
    private List<TapeCartridge> sortByNonMediaPool(List<TapeCartridge> cartridges) {
        List<TapeCartridge> finalCartridges = new ArrayList<>(cartridges.size());
        List<TapeCartridge> nonMp = new ArrayList<>();
        List<TapeCartridge> hasMp = new ArrayList<>();
        for (TapeCartridge cartridge : cartridges) {
            if (cartridge.getMediaPool() == null) {
                nonMp.add(cartridge);
            } else {
                hasMp.add(cartridge);

            }
        }
        finalCartridges.addAll(nonMp);
        finalCartridges.addAll(hasMp);
        return finalCartridges;
    }


    private List<TapeCartridge> sortByMediaPoolAndDriveAndSlot(List<TapeCartridge> libraryDriveCartridges, List<TapeCartridge> librarySlotCartridges) {
        List<TapeCartridge> finalCartridges = new ArrayList<>(
                libraryDriveCartridges.size() +
                        librarySlotCartridges.size()
        );
        libraryDriveCartridges = sortByDriveIndex(libraryDriveCartridges);
        librarySlotCartridges = sortBySlotIndex(librarySlotCartridges);
        finalCartridges.addAll(libraryDriveCartridges);
        finalCartridges.addAll(librarySlotCartridges);
        return sortByNonMediaPool(finalCartridges);
    }

    /**
     * Newest last-written date first, with null dates last. For example, [null, d1, d2] where d2
     * is later than d1 becomes [d2, d1, null].
     */
    private List<TapeCartridge> sortByLastWritten(List<TapeCartridge> cartridges) {
        return cartridges.stream().sorted((o1, o2) -> {
            if (o1.getLastWritten() == null || o2.getLastWritten() == null) {
                return o1.getLastWritten() == null ? (o2.getLastWritten() == null ? 0 : 1) : -1;
            }
            return o2.getLastWritten().compareTo(o1.getLastWritten());
        }).collect(Collectors.toList());
    }

    public TapeCartridge getByBarcode(String barcode) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, null, "barcode", barcode);

        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }

    }

    public TapeCartridge getByTapeLibraryAndUuid(TapeLibrary tapeLibrary, String uuid) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, null, "device", tapeLibrary, "uuid", uuid);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getByLocation(TapeLocation tapeLocation) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, "location", tapeLocation);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getByMediaPool(TapeMediaPool tapeMediaPool) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, "mediaPool", tapeMediaPool);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<Long> getDistinctDeviceIdsByMediaPool(TapeMediaPool tapeMediaPool) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return tapeCartridgeDao.getDistinctDeviceIdsByMediaPool(tapeMediaPool);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getByMediaPool(TapeMediaPool tapeMediaPool, TAPE_CARTRIDGE_STATUS status) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, "mediaPool", tapeMediaPool, "status", status);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Returns null when the device holds more than one cartridge; otherwise it delegates to a
     * single lookup by device.
     */
    @Transactional(readOnly = true)
    public TapeCartridge getOnlyOneByDevice(TapeDevice device) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            int countCartridges = countCartridges(device);
            if (countCartridges > 1) {
                return null;
            } else {
                return gr.getSingleByAttribute(TapeCartridge.class, null, "device", device);
            }
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public TapeCartridge getByUuid(String uuid) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, null, "uuid", uuid);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The next cartridge in a spanning chain is the one whose previous uuid equals this
     * cartridge's uuid, as set by updateOnSucceededInitialize.
     */
    public TapeCartridge getNextCartridge(TapeCartridge preCartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, null, "previousUuid", preCartridge.getUuid());
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getOnlineCartridgesByUuid(String uuid) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, "status", TapeCartridge.ONLINE_STATUSES, "uuid", uuid);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * With an exclude device, cartridges on that device are dropped by equals, while cartridges
     * with no device are kept.
     */
    public List<TapeCartridge> getOnlineCartridgesByBarcode(String barcode, TapeDevice excludeDevice) throws TapeCartridgeServiceException {
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "status", TapeCartridge.ONLINE_STATUSES, "barcode", barcode);
            if (excludeDevice == null) {
                return cartridges;
            }
            return cartridges.stream().filter(cartridge -> !excludeDevice.equals(cartridge.getDevice())).collect(Collectors.toList());
        } catch (final Throwable catchedException) {
            throw new TapeCartridgeServiceException(catchedException);
        }
    }

    /**
     * Matched through the library drive id, whereas the standalone-drive overload below matches
     * the device field itself.
     */
    public TapeCartridge getInsertedCartridgeInDrive(TapeLibraryDrive drive) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, Restriction.withAlias("libraryDrive"), "libraryDrive.id", drive.getId());
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public TapeCartridge getInsertedCartridgeInSlot(TapeLibrarySlot slot) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, Restriction.withAlias("librarySlot"), "librarySlot.id", slot.getId());
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    public TapeCartridge getInsertedCartridgeInDrive(TapeDrive tapeDrive) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, null, "device", tapeDrive);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Dispatches on tapeService.isStandaloneDrive; any other drive is cast to a library drive.
     */
    public TapeCartridge getInsertedCartridgeInDrive(Drive drive) throws TapeCartridgeServiceException {
        if (tapeService.isStandaloneDrive(drive)) {
            return getInsertedCartridgeInDrive((TapeDrive) drive);
        } else {
            return getInsertedCartridgeInDrive((TapeLibraryDrive) drive);
        }
    }

    /**
     * The device is reattached only to find its default offline location. The original argument is
     * passed on and used for the removed event, which is raised whether the cartridge was deleted
     * or only taken offline.
     */
    public void remove(final TapeCartridge tapeCartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridgeRemovedEvent event[] = new TapeCartridgeRemovedEvent[1];
            gr.write(() -> {
                TapeCartridge localCartridge = gr.reattach(tapeCartridge);
                TapeDevice device = gr.reattach(localCartridge.getDevice());
                TapeLocation defaultOfflineLocation = device == null || device.getDefaultOfflineLocation() == null ? null : gr.reattach(device.getDefaultOfflineLocation());
                removeOrMarkAsOffline(tapeCartridge, defaultOfflineLocation);
                event[0] = new TapeCartridgeRemovedEvent(tapeCartridge, authenticationService.getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Always takes the cartridge offline first, emptying its slot or drive. It is deleted only
     * when canRemove finds no blocking jobs; otherwise it stays as an offline record. On deletion,
     * its alarms are cleared, and savepoints left without parts are pruned, deleting a backup
     * object when none are left. Unlike erase, no job is flagged for a full backup.
     */
    @Transactional(readOnly = false)
    public void removeOrMarkAsOffline(TapeCartridge cartridge, TapeLocation defaultDeviceOfflineLocation) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            cartridge = gr.reattach(cartridge);

            cartridge = markCartridgeAsOffline(cartridge, defaultDeviceOfflineLocation);
            OperationCheckResponse response = canRemove(cartridge);
            if (response.isCanProceed()) {
                TapeCartridge localCartridge = gr.reattach(cartridge);
                // Counted before the loop empties the collection, so the warning reports how many
                // parts went with the cartridge.
                int removedPartCount = localCartridge.getTapeBackups().size();
                Set<Long> boIds = new HashSet<>();
                for (Iterator<TapeBackup> iterator = localCartridge.getTapeBackups().iterator(); iterator.hasNext(); ) {
                    TapeBackup tapeBackup = iterator.next();
                    boIds.add(tapeBackup.getSavepoint().getBackupObjectSavepointId());
                    iterator.remove();
                }
                if (removedPartCount > 0) {
                    alerterBackupLifecycle.l7warn("services.tape.cartridge.removed.with.backup.parts", localCartridge.toShortString(), removedPartCount, boIds.size());
                }
                gr.removeAndFlush(localCartridge);
                alerter.clearAlarmsForItem(localCartridge);
                if (boIds.size() > 0) {
                    List<BackupObject> backupObjects = gr.get(BackupObject.class, boIds);
                    for (BackupObject bo : backupObjects) {
                        int total = bo.getSavepoints().size();
                        int removeCount = 0;
                        for (Iterator<Savepoint> spIterator = bo.getSavepoints().iterator(); spIterator.hasNext(); ) {
                            Savepoint sp = spIterator.next();

                            if (sp.getTapeBackups().size() == 0) {
                                spIterator.remove();
                                removeCount++;
                            }
                        }
                        // For example, a backup object with 3 savepoints, 2 of which lived only on
                        // this cartridge, logs 2 of 3 removed and is saved with one savepoint.
                        if (removeCount > 0) {
                            alerterBackupLifecycle.l7warn("services.tape.bo.sp.removed.with.cartridge", bo.getName(), bo.getUuid(), removeCount, total);
                        }
                        if (removeCount == total) {
                            gr.remove(bo);
                            alerterBackupLifecycle.l7warn("services.tape.bo.removed.with.cartridge", bo.getName(), bo.getUuid());
                        } else {
                            gr.save(bo);
                        }
                    }
                }
            }
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A null list is a no-op. Cartridges are handled one by one, and a failure stops the rest.
     */
    @Transactional(readOnly = false)
    public void markCartridgesAsOffline(List<TapeCartridge> cartridges, TapeLocation defaultDeviceOfflineLocation) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            if (cartridges == null) {
                return;
            }
            for (TapeCartridge cartridge : cartridges) {
                markCartridgeAsOffline(cartridge, defaultDeviceOfflineLocation);
            }
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public void removeCartridges(List<TapeCartridge> cartridges, TapeLocation defaultDeviceOfflineLocation) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            if (cartridges == null || cartridges.isEmpty()) {
                return;
            }

            for (TapeCartridge cartridge : cartridges) {
                removeOrMarkAsOffline(cartridge, defaultDeviceOfflineLocation);
            }
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Applies removeOrMarkAsOffline to every cartridge of the device, using the device's own
     * default offline location.
     */
    @Transactional(readOnly = false)
    public void removeCartridges(TapeDevice device) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            removeCartridges(getByDevice(device), gr.reattach(device.getDefaultOfflineLocation()));
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public TapeCartridge markCartridgeAsOffline(@NN TapeCartridge cartridge, TapeLocation defaultDeviceOfflineLocation) throws TapeCartridgeServiceException {
        try {

            // The slot and drive references are cleared before the cartridge is reattached and
            // changed.
            ejectCartridgeOutContainer(cartridge);
            cartridge = gr.reattach(cartridge);
            setOfflineCartridge(cartridge, defaultDeviceOfflineLocation);
            return gr.save(cartridge);
        } catch (final Throwable catchedException) {
            throw new TapeCartridgeServiceException(catchedException);
        }
    }

    /**
     * Location preference: the given location, else the pool's default offline location, else the
     * current location is kept. The device is always cleared and the status set to OFFLINE.
     */
    private void setOfflineCartridge(TapeCartridge cartridge, TapeLocation defaultDeviceOfflineLocation) {
        if (defaultDeviceOfflineLocation != null) {
            cartridge.setLocation(defaultDeviceOfflineLocation);
        } else if (cartridge.getMediaPool() != null && cartridge.getMediaPool().getDefaultOfflineLocation() != null) {
            cartridge.setLocation(cartridge.getMediaPool().getDefaultOfflineLocation());
        }
        cartridge.setDevice(null).setStatus(TAPE_CARTRIDGE_STATUS.OFFLINE).setUpdated(DatetimeUtils.getCurrentDatetime());

    }

    /**
     * Null uuid and previous uuid are sent to the plugin as empty strings; barcode and label are
     * passed as stored.
     */
    @Transactional(readOnly = true)
    public PluginTapeCartridgeIdentifier getPluginTapeCartridgeIdentifier(TapeCartridge tapeCartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            PluginTapeCartridgeIdentifier identifier = new PluginTapeCartridgeIdentifier();
            identifier
                    .setUuid(tapeCartridge.getUuid() == null ? "" : tapeCartridge.getUuid())
                    .setPreviousUuid(tapeCartridge.getPreviousUuid() == null ? "" : tapeCartridge.getPreviousUuid())
                    .setBarcode(tapeCartridge.getBarcode())
                    .setLabel(tapeCartridge.getLabel())
            ;
            return identifier;
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Stores the new name as given and logs it. Any Throwable rolls the change back per the
     * rollbackFor setting.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rename(final long id, final String newName) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);

            tapeCartridge.setName(newName);
            gr.save(tapeCartridge);
            alerter.l7info(Options.prefixedBy(tapeCartridge), "service.tape.cartridge.name.edited", newName);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * REQUIRES_NEW makes Spring suspend any caller transaction when this is called through the
     * bean, so the update commits on its own. An unknown id does nothing.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateOverWritableByBoIdInNew(final long backupObjectId) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            BackupObject backupObject = gr.get(BackupObject.class, backupObjectId);
            if (backupObject != null) {
                updateOverWritableByBoInNew(backupObject);
            }
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateOverWritableByBoInNew(final BackupObject backupObject) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            if (backupObject == null) {
                return;
            }
            Set<TapeCartridge> cartridges = getListByBo(backupObject);

            for (TapeCartridge cartridge : cartridges) {

                updateOverWritable(cartridge);
            }
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The date comes from tapeBackupService, is stored with a fresh updated time and is logged for
     * each cartridge.
     */
    private TapeCartridge updateOverWritable(TapeCartridge cartridge) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            DateTime overWritable = tapeBackupService.getOverWritable(cartridge);
            cartridge.setOverwritableAfter(overWritable);
            cartridge.setUpdated(new DateTime());
            alerter.l7info(Options.prefixedBy(cartridge), "service.tape.cartridge.overwrite.update", cartridge.getOverwritableAfter());
            return gr.save(cartridge);
        } catch (final Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    private TapeCartridge updateLastWritten(TapeCartridge cartridge, DateTime lastWritten) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);

            cartridge.setLastWritten(lastWritten);
            cartridge.setUpdated(new DateTime());
            return gr.save(cartridge);
        } catch (final Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The count is the size of the backup object list tapeBackupService returns for the cartridge.
     */
    private TapeCartridge updateNumberOfBackups(TapeCartridge cartridge) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            cartridge = gr.reattach(cartridge);
            int numberOfBackups = tapeBackupService.getListBoByTapeCartridge(cartridge).size();
            cartridge.setNumberOfBackups(numberOfBackups);
            return gr.save(cartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Records the outcome of a write. A null state keeps the current one. The backup count is
     * queried before any field changes, and the used space is taken from the cartridge's total
     * size used.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLastInfo(TapeCartridge cartridge, DateTime lastWritten, TAPE_CARTRIDGE_STATE backupState) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridge localCartridge = gr.reattach(cartridge);

            int numberOfBackups = tapeBackupService.getListBoByTapeCartridge(localCartridge).size();

            if (backupState != null) {
                localCartridge.setState(backupState);
            }
            localCartridge.setLastWritten(lastWritten);
            localCartridge.setNumberOfBackups(numberOfBackups);
            localCartridge.setUpdated(new DateTime());
            localCartridge.setUsedSpace(localCartridge.getTotalSizeUsed());

            alerter.l7info(Options.prefixedBy(cartridge), "service.tape.cartridge.lastinfo.update", numberOfBackups, localCartridge.getTotalSizeUsed());
            gr.save(localCartridge);
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Alarms are cleared only when the new state info is OK; a WARNING or ERROR leaves them in
     * place.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TapeCartridge updateStateInfo(TapeCartridge tapeCartridge, final TAPE_CARTRIDGE_STATE_INFO stateInfo) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge.setStateInfo(stateInfo).setUpdated(DatetimeUtils.getCurrentDatetime());
            tapeCartridge = gr.save(tapeCartridge);
            checkAndClearAlarms(tapeCartridge);
            return tapeCartridge;
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Returns the cartridge to ONLINE with an ERROR state info; its slot and drive references are
     * left as they were.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TapeCartridge updateOnFailedMove(TapeCartridge cartridge) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            cartridge.setStatus(TAPE_CARTRIDGE_STATUS.ONLINE);
            cartridge.setStateInfo(TAPE_CARTRIDGE_STATE_INFO.ERROR);
            return gr.save(cartridge);
        } catch (final Throwable catchedException) {
            throw new TapeCartridgeServiceException(catchedException);
        }
    }

    public CreateTapeCartridgesReportResponse createTapeCartridgesReport(final CreateTapeCartridgesReportRequest request) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            return createTapeCartridgesReportOperation.run(request);
        } catch (Throwable t2) {
            t = t2;

            throw new TapeCartridgeServiceException(t);
        }
    }


    /**
     * A cartridge is identifiable by a non-empty uuid or a non-empty barcode;
     * updateCartridgesOnDeviceDetachedOrRemoved keeps only these.
     */
    public boolean canIdentify(@NN TapeCartridge cartridge) {
        return StringUtils.isNotEmpty(cartridge.getUuid()) || StringUtils.isNotEmpty(cartridge.getBarcode());
    }

    /**
     * Attribute name used in the queries and filters: any target that is not a device is treated
     * as a media pool.
     */
    private String getTargetTapeBackupStorageField(TargetTapeBackupStorage targetStorage) {
        return tapeService.isDevice(targetStorage) ? "device" : "mediaPool";
    }

    /**
     * Clears all alarms for the cartridge only when its state info is OK.
     */
    public void checkAndClearAlarms(@NN TapeCartridge cartridge) {
        if (cartridge.getStateInfo() == TAPE_CARTRIDGE_STATE_INFO.OK) {
            alerter.clearAlarmsForItem(cartridge);
        }
    }

    /**
     * False for a null or unsaved cartridge. A failed lookup is logged and also gives false, so a
     * move then clears all alarms.
     */
    private boolean hasActiveBlockSizeWarning(@N TapeCartridge cartridge) {
        if (cartridge == null || cartridge.getId() == null) {
            return false;
        }
        try {
            return alerter.existNotDismissed(ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid(), cartridge.getId(), EventError200.class);
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * An unknown id is ignored; only the viewed time changes.
     */
    public void updateLastViewed(Long id) throws TapeCartridgeServiceException {
        Throwable t;
        try {
            TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
            if (tapeCartridge != null) {
                tapeCartridge.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(tapeCartridge);
            }
        } catch (final Throwable catchedException) {
            t = catchedException;

            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * True when any of the given lock reasons is SCAN_TAPE_CARTRIDGE.
     */
    public static boolean isLockedByTapeScanning(LockedStatus lockStatus) {
        return lockStatus.getLockReasons().stream().anyMatch(i -> i == LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE);
    }
}
