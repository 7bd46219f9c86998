/*
 * Fronts tape drive handling for the rest of the service layer. Create and update go through a
 * manage operation, while attach, detach, discovery, removal and cartridge scan, erase, init and
 * eject each run their own operation. Each of these runs inline or as a queued system task, chosen
 * by the request's async flag. Errors reaching the caller come wrapped in
 * TapeDriveServiceException, while queued tasks report their outcome only through the request's
 * success or failure callbacks. Tenant disable stops running drive and cartridge work and detaches
 * every drive, and reattachTapeDrives later attaches or rediscovers them. Small state setters each
 * commit in their own new transaction, and query helpers find drives by transporter, cartridge,
 * location or media pool.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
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
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.CreateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.EjectTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.RemoveTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.UpdateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.drive.core.operation.AttachTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DetachTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DiscoverAllTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DiscoverTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.EjectTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.ManageTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.RemoveTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.ScanTapeCartridgeOperation;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton built on the shared tape device service, whose inherited collaborators (gr,
 * alerter, operationService, taskExecutorService, tapeCartridgeService, jobService) every method
 * here relies on.
 */
@Service
public class TapeDriveService extends AbstractTapeDeviceService {

    /**
     * Backs create, update and rollback, the only calls here that are not run through an
     * operation's run method.
     */
    @Autowired
    private ManageTapeDriveOperation manageTapeDriveOperation;

    /**
     * Protected so subclasses can reach it; here it is used only to drop per-tenant plugin
     * services once every drive has been detached on tenant disable.
     */
    @Autowired
    protected TapeDrivePluginService tapeDrivePluginService;

    /**
     * This and each operation field below back exactly one public method, which either calls its
     * run method inline or wraps it in a queued task.
     */
    @Autowired
    private AttachTapeDriveOperation attachTapeDriveOperation;

    @Autowired
    private DetachTapeDriveOperation detachTapeDriveOperation;

    @Autowired
    private DiscoverTapeDriveOperation discoverTapeDriveOperation;

    @Autowired
    private DiscoverAllTapeDriveOperation discoverAllTapeDriveOperation;

    @Autowired
    private RemoveTapeDriveOperation removeTapeDriveOperation;

    @Autowired
    private ScanTapeCartridgeOperation scanTapeCartridgeOperation;

    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;

    @Autowired
    private InitTapeCartridgeOperation initTapeCartridgeOperation;

    @Autowired
    private EjectTapeCartridgeOperation ejectTapeCartridgeOperation;

    /**
     * Every queued task runs under a system account, whatever the caller's identity, and is listed
     * under the localized name that taskNameKey resolves to.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }

    /**
     * Drive work must stop before detaching, so operations on standalone drives and cartridges are
     * stopped first with a wait of 180000 ms. If any survive, their names are logged and the
     * message reports 180000 / 1000 = 180 seconds. On a product update the list stays empty, so no
     * drive is detached but plugin tenant services are still removed. A failed detach ends the
     * loop, which leaves the later drives attached and skips removeTenantServices.
     */
    public void processOnTenantDisable(TenantLifecycleRequest request) throws TapeDriveServiceException {
        try {
            int waitMs = 180_000;
            final StopAllResponse response = operationService.stopAll(waitMs,
                    ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE, ResourceConstants.TYPE.TAPE_CARTRIDGE);
            if (!response.success()) {
                alerter.l7warn("services.tape.drive.cannot.stop.operations.log", String.join(",", response.remainingOperationNames()));
                throw new TapeDriveServiceException(Lang.get("services.tape.drive.cannot.stop.operations", waitMs / 1000));
            }
            // get all entries
            final List<TapeDrive> tapeDrives = request.isProductUpdate() ? List.of() : gr.getAll(TapeDrive.class);
            // detach all entries
            if (!tapeDrives.isEmpty()) {
                for (TapeDrive tapeDrive : tapeDrives) {
                    DetachTapeDriveRequest detachTapeDriveRequest = new DetachTapeDriveRequest();
                    detachTapeDriveRequest.setTapeDrive(tapeDrive);
                    // Marks the detach as system-initiated and maps the tenant state-change reason
                    // to a drive detach reason, so reattachTapeDrives can later tell these
                    // detaches apart from user ones.
                    detachTapeDriveRequest.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    detachTapeDriveRequest.setDetachReason(getDetachReason(request.getReason()));
                    detach(detachTapeDriveRequest);
                }
            }
            tapeDrivePluginService.removeTenantServices();
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * The remaining tenant lifecycle stages need no drive work; all detaching happens in
     * processOnTenantDisable.
     */
    public void processOnTenantAfterDisable(TenantLifecycleRequest request) throws TapeDriveServiceException {
    }

    public void processOnTenantRemove(TenantRemoveLifecycleRequest request) throws TapeDriveServiceException {
    }

    public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request) throws TapeDriveServiceException {
    }

    /**
     * Any failure, checked or not, comes back wrapped in TapeDriveServiceException.
     */
    public TapeDrive create(CreateTapeDriveRequest request) throws TapeDriveServiceException {
        try {
            return manageTapeDriveOperation.create(request);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    public TapeDrive update(UpdateTapeDriveRequest request) throws TapeDriveServiceException {
        try {
            return manageTapeDriveOperation.update(request);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Unlike create and update, nothing is wrapped here, so whatever the rollback throws reaches
     * the caller as it is.
     */
    public void rollback(TapeDrive tapeDrive) throws TapeDriveServiceException {
        manageTapeDriveOperation.rollback(tapeDrive);
    }

    /**
     * Walks every stored drive that canReattach accepts for the given reason. A drive that is
     * already attached is only rediscovered, and only when needed. A detached drive is attached
     * again unless a user detached it. Errors are logged for each drive and never stop the loop.
     */
    public void reattachTapeDrives(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        final List<TapeDrive> tapeDrives = gr.getAll(TapeDrive.class);
        for (TapeDrive tapeDrive : tapeDrives) {
            if (!canReattach(tapeDrive, reason)) continue;
            StateInfo.DETACH_REASON detachReason = tapeDrive.getStateInfo().getDetachReason();
            alerter.l7info("services.tape.drive.attach.on.tenant.enabled", tapeDrive);

            // Example: an attached drive whose status is UPDATING gets a discovery with no
            // cartridge check, because the || short-circuits. Otherwise the cartridge service
            // decides whether a refresh is needed.
            if (tapeDrive.getStateInfo().getAttached()) {
                boolean doRefresh = false;
                try {
                    doRefresh =
                            StateInfo.STATUS.UPDATING == tapeDrive.getStateInfo().getStatus() ||
                                    tapeCartridgeService.needToRefresh(tapeDrive);
                    if (doRefresh) {
                        final DiscoverTapeDriveRequest request = new DiscoverTapeDriveRequest().setTapeDrive(tapeDrive);
                        // The discovery is queued rather than run inline, and detached state is
                        // ignored, so a slow device cannot hold up the loop over the other drives.
                        request.setIgnoreDetached(true);
                        request.setAsync(true);
                        discover(request);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            } else {
                // A user's explicit detach is respected, so only drives detached for other
                // reasons, such as tenant disable, come back automatically.
                if (StateInfo.DETACH_REASON.USER == detachReason) continue;
                try {
                    // The cast is needed because setInitiator returns the base request type; the
                    // async flag is not set here, so its default decides how the attach runs.
                    final AttachTapeDriveRequest attachTapeDriveRequest = (AttachTapeDriveRequest) new AttachTapeDriveRequest()
                            .setTapeDrive(tapeDrive)
                            .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    attach(attachTapeDriveRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * When async, the method returns as soon as the task is queued. The operation's outcome then
     * reaches only request.success or request.failure, never this method's caller. When not async,
     * the operation runs on the calling thread and any throwable is wrapped. The detach, discover,
     * eject, discoverAll, remove, scan, erase and init methods below follow the same pattern with
     * their own operation and task name.
     */
    public void attach(final AttachTapeDriveRequest request) throws TapeDriveServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.tape.drive.attach.task.name", factory -> {
                    try {
                        attachTapeDriveOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                attachTapeDriveOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Also called in a loop by processOnTenantDisable with system-initiated requests.
     */
    public void detach(final DetachTapeDriveRequest request) throws TapeDriveServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.tape.drive.detach.task.name", factory -> {
                    try {
                        detachTapeDriveOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                detachTapeDriveOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Used by reattachTapeDrives with async and ignore-detached set.
     */
    public void discover(final DiscoverTapeDriveRequest request) throws TapeDriveServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.tape.drive.discovery.task.name", factory -> {
                    try {
                        discoverTapeDriveOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTapeDriveOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    public void eject(final EjectTapeCartridgeRequest request) throws TapeDriveServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.eject.task.name", factory -> {
                    try {
                        ejectTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                ejectTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Same queued-or-inline split as attach, applied to discovery across all drives.
     */
    public void discoverAll(final DiscoverAllTapeDriveRequest request) throws TapeDriveServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.tape.drive.discovery.all.task.name", factory -> {
                    try {
                        discoverAllTapeDriveOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverAllTapeDriveOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Runs the full removal operation; remove(TapeDrive) further down is the transactional step
     * that deletes the stored entity.
     */
    public void remove(final RemoveTapeDriveRequest request) throws TapeDriveServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.tape.drive.remove.task.name", factory -> {
                    try {
                        removeTapeDriveOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                removeTapeDriveOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Scan, erase, init and eject work on cartridges, but their queued task names still come from
     * this drive service.
     */
    public void scan(final ScanTapeCartridgeRequest request) throws TapeDriveServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.scan.task.name", factory -> {
                    try {
                        scanTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                scanTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    public void erase(final EraseTapeCartridgeRequest request) throws TapeDriveServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.erase.task.name", factory -> {
                    try {
                        eraseTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                eraseTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    public void init(final InitTapeCartridgeRequest request) throws TapeDriveServiceException {
        try {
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
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * The plugin request is built empty, so the plugin service instance alone decides which device
     * answers. The drive is used only after gr.reattach for log prefixes. Request and response are
     * logged, and exceptions are not wrapped.
     */
    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService, TapeDrive tapeDrive) throws Throwable {
        tapeDrive = gr.reattach(tapeDrive);
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.get.info.request", StringUtils.toString(tapeDrive));
        GetDriveInfoResponse response = pluginService.getDriveInfo(new GetDriveInfoRequest());
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.get.info.response", StringUtils.toString(response));
        return response;
    }

    /**
     * REQUIRES_NEW with rollbackFor Throwable: this write commits or rolls back on its own, apart
     * from any transaction the caller holds. Pending edits are applied to the entity before the
     * shared attached-device update runs.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public TapeDrive updateAfterAttachSuccessfully(TapeDrive tapeDrive) throws TapeDriveServiceException {
        try {
            tapeDrive = gr.reattach(tapeDrive);
            tapeDrive.applyEditChanges();
            return (TapeDrive) updateAttachedTapeDevice(tapeDrive);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Removal is allowed only when the dependent-job lookup, with filter ALL, returns no blocking
     * jobs. Example: one blocking job gives a response listing it with allowed set to false. The
     * second argument is always null here.
     */
    public OperationCheckResponse canRemove(TapeDrive tapeDrive) throws TapeDriveServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(tapeDrive, Job.FILTER_TYPE.ALL));
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Cartridges tied to the drive are updated before deletion. The drive is passed through
     * gr.reattach again after that update, so the delete works on the instance that call returns
     * and not on the one from before it.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void remove(@NN TapeDrive tapeDrive) throws TapeDriveServiceException {
        try {
            tapeDrive = gr.reattach(tapeDrive);
            tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(tapeDrive);
            tapeDrive = gr.reattach(tapeDrive);
            gr.remove(tapeDrive);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Any state change resets status to NONE and progress to 0. States reporting isOk also clear
     * the alert and change status. The flush makes the write happen inside this new transaction
     * before the log entry.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public TapeDrive setState(TapeDrive tapeDrive, Stateful.STATE state)
            throws TapeDriveServiceException {
        try {
            tapeDrive = gr.reattach(tapeDrive);
            tapeDrive.getStateInfo()
                    .setState(state)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);
            if (state.isOk()) {
                tapeDrive.getStateInfo().setAlert(null);
                tapeDrive.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            gr.saveAndFlush(tapeDrive);
            // The message key depends on the state: an OK state logs the state.change3 key, any
            // other state logs state.change2.
            alerter.l7info(Options.prefixedBy(tapeDrive),
                    state.isOk() ?
                            "services.tape.drive.state.change3" :
                            "services.tape.drive.state.change2",
                    state);
            return tapeDrive;
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Writes and logs only on a real change, so setting a status equal to the current one costs no
     * write and no log line. Only the StateInfo entity is saved.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(TapeDrive tapeDrive, StateInfo.STATUS status) throws TapeDriveServiceException {
        try {
            tapeDrive = gr.reattach(tapeDrive);
            if (tapeDrive.getStateInfo().getStatus() != status) {
                tapeDrive.getStateInfo().setStatus(status);
                gr.saveAndFlush(tapeDrive.getStateInfo());
                alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.status.change", status);
            }
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Sets the attached flag and detach reason together so they stay consistent. It uses save
     * rather than saveAndFlush, and the StateInfo is saved by itself.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void setAttached(TapeDrive tapeDrive, boolean isAttached, StateInfo.DETACH_REASON detachReason) throws TapeDriveServiceException {
        try {
            tapeDrive = gr.reattach(tapeDrive);
            tapeDrive.getStateInfo()
                    .setAttached(isAttached)
                    .setDetachReason(detachReason);
            gr.save(tapeDrive.getStateInfo());
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Looks up drives by the desired transporter, uuid and path values. The drive itself is
     * skipped by id, and the first other match ends the loop because ++i makes i at least 1.
     * Example: found ids [5] with tapeDrive id 5 gives false; found ids [5, 7] gives true. A drive
     * with no id yet matches any result.
     */
    public boolean isDuplicated(final TapeDrive tapeDrive) throws TapeDriveServiceException {
        try {
            final List<TapeDrive> found = gr.getMultipleByAttribute(TapeDrive.class, null,
                    "assignedTransporter", tapeDrive.getAssignedTransporterDesired(),
                    "uuid", tapeDrive.getUuidDesired(),
                    "path", tapeDrive.getPathDesired());
            // A null or empty lookup means no other drive uses these values.
            if (null == found || found.isEmpty()) return false;
            int i = 0;
            for (final TapeDrive td : found) {
                if (td.getId().equals(tapeDrive.getId())) continue;
                if (++i > 0) break;
            }
            return i > 0;
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    public List<TapeDrive> getByAssignedTransporter(TransporterHost th) throws TapeDriveServiceException {
        try {
            return gr.getMultipleByAttribute(TapeDrive.class, null, "assignedTransporter", th);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Joins through the cartridges alias to find the single drive whose cartridge collection holds
     * this cartridge id.
     */
    public TapeDrive getByAssignedCartridge(TapeCartridge cartridge) throws TapeDriveServiceException {
        try {
            return gr.getSingleByAttribute(TapeDrive.class, Restriction.withAlias("cartridges"), "cartridges.id", cartridge.getId());
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    public List<TapeDrive> getByLocation(TapeLocation tapeLocation) throws TapeDriveServiceException {
        try {
            return gr.getMultipleByAttribute(TapeDrive.class, null, "location", tapeLocation);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Combines drives whose default media pool is this pool with standalone drives that currently
     * hold one of the pool's cartridges. The map keyed by id keeps first-seen order and drops
     * duplicates. Direct drives go in first with put, so they win over putIfAbsent entries.
     * Example: direct [3, 5] and cartridge-derived [5, 8] give [3, 5, 8]. Drives without an id are
     * dropped.
     */
    public List<TapeDrive> getByMediaPool(TapeMediaPool tapeMediaPool) throws TapeDriveServiceException {
        try {
            final Map<Long, TapeDrive> merged = new LinkedHashMap<>();
            final List<TapeDrive> directDrives = gr.getMultipleByAttribute(TapeDrive.class, null,
                    "defaultMediaPool", tapeMediaPool);
            for (final TapeDrive drive : directDrives) {
                if (drive.getId() == null) continue;
                merged.put(drive.getId(), drive);
            }
            for (final TapeDrive drive : getStandaloneDrivesByMediaPoolCartridges(tapeMediaPool)) {
                if (drive.getId() == null) continue;
                merged.putIfAbsent(drive.getId(), drive);
            }
            return new ArrayList<>(merged.values());
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Three steps: ids of the devices holding the pool's cartridges, then only the devices of type
     * TAPE_STANDALONE_DRIVE, then those loaded as TapeDrive. Each step returns an empty mutable
     * list early when it finds nothing, so no lookup is run with an empty id set.
     */
    private List<TapeDrive> getStandaloneDrivesByMediaPoolCartridges(TapeMediaPool tapeMediaPool) throws Throwable {
        final List<TapeCartridge> cartridges = tapeCartridgeService.getByMediaPool(tapeMediaPool);
        final Set<Long> deviceIds = new HashSet<>();
        for (final TapeCartridge cartridge : cartridges) {
            final TapeDevice assignedDevice = cartridge.getDevice();
            if (assignedDevice != null && assignedDevice.getId() != null) {
                deviceIds.add(assignedDevice.getId());
            }
        }
        if (deviceIds.isEmpty()) return new ArrayList<>();

        final Set<Long> driveIds = new HashSet<>();
        // Devices that are null, lack an id, or are of any other type than standalone drive are
        // skipped, so drives inside other device types never reach the result.
        for (final TapeDevice device : gr.get(TapeDevice.class, deviceIds)) {
            if (device == null) continue;
            if (device.getType() != TapeDevice.TYPE.TAPE_STANDALONE_DRIVE) continue;
            if (device.getId() == null) continue;
            driveIds.add(device.getId());
        }
        if (driveIds.isEmpty()) return new ArrayList<>();

        final Map<Long, TapeDrive> unique = new LinkedHashMap<>();
        for (final TapeDrive drive : gr.get(TapeDrive.class, driveIds)) {
            if (drive == null || drive.getId() == null) continue;
            unique.putIfAbsent(drive.getId(), drive);
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Runs in its own new transaction, so the cartridge cleanup commits even when the caller's
     * transaction, after a failed add, is rolled back.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void removeCartridgesOnAddingFailed(TapeDrive tapeDrive) throws TapeDriveServiceException {
        try {
            removeCartridges(tapeDrive);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Delegates to the shared device locking and wraps any failure; the returned container holds
     * the lock for the caller.
     */
    public LockContainer lockExclusive(TapeDrive tapeDrive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws TapeDriveServiceException {
        try {
            return lockExclusiveDevice(tapeDrive, lockOwner, lockReason);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * The owner name is the localized base text filled in with actionName, so lock holders can be
     * told apart by action.
     */
    public LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.tape.drive.lock.owner.base", actionName));
    }
}
