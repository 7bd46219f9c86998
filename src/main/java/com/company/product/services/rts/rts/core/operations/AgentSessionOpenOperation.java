/*
 * Opens an agent-based item recovery session and returns its new uuid. A CreateAgentRequest is
 * turned into an AgentSessionContext with one of three connection types: transporter, VM or plain
 * IP. Proxy transporter details are added, and the resources for that connection type are locked.
 * The session is then opened through AgentSessionService and stored in ephemeral storage under the
 * uuid, with a callback that closes it on removal. Any failure after locking goes through
 * closeSession, which runs AgentSessionCloseOperation to release the locks already recorded in the
 * context. closeAllSessions force-closes every stored agent session.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.events.AgentSessionOpenedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.session.AgentFolderLookup;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.Utils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring component this is one shared instance; its fields are only injected services and
 * constants, and all per-session state lives in the AgentSessionContext built inside run.
 */
@Component
public class AgentSessionOpenOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private AgentSessionService agentSessionService;

    /**
     * Used by closeSession for every failure path, for expiry of the stored session and for
     * closeAllSessions.
     */
    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private LockService lockService;

    @Autowired
    private AgentFolderLookup agentFolderLookup;

    /**
     * MessageFormat pattern for the lock owner name, filled with the session uuid; a uuid "abc"
     * gives "RTS Session, uuid=[abc].", so every lock a session takes shares one owner.
     */
    private static final String LOCK_OWNER = "RTS Session, uuid=[{0}].";
    /**
     * Name of the per-VM lock target; vid "vm-1" gives "AGENT_SESSION_VM[vm-1]". An exclusive lock
     * on this name makes a second session for the same VM fail with the busy message.
     */
    private static final String AGENT_SESSION_LOCK_TARGET = "AGENT_SESSION_VM[{0}]";

    /**
     * Runs the job.
     *
     * @param request whatever is being opened
     * @return response carrying the uuid of the session
     * @throws RtsItemRecoveryServiceException
     */
    public CreateAgentResponse run(final CreateAgentRequest request) throws RtsItemRecoveryServiceException {
        // The one uuid names the session, its lock owner, its ephemeral storage key and the
        // response.
        final String sessionUuid = UUID.randomUUID().toString();
        AgentSessionContext context;
        // A transporter vid selects the TRANSPORTER connection type; otherwise the type is VM when
        // a vid is given and IP when it is not.
        if (request.getTransporterVid() != null) {
            TransporterHost th = null;
            try {
                // getExisting throws when the item is gone; the host carried by the request is
                // then used, and only if that is also null does the open fail.
                th = InventoryUtils.getExisting(gr, request.getTransporterVid());
            } catch (ItemNoLongerExistsException noem) {
                //fall back to the transporter host carried by the request
                th = request.getTransporterHost();
            }
            if (th == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.inventory.cannot.find", request.getTransporterVid()));
            }
            TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
            boolean isMountToProxyTransporter = request.isMountToProxyTransporter();
            // Non-null only for VM agent hosts with neither deployment nor runtime OS info; in
            // that case it drives both the OS type and the Windows flag, and otherwise both come
            // from the host itself.
            PhysicalConstants.OS_TYPE vmAgentOsType = getVmAgentOsType(th, request.getVid());
            // The transporter branch starts in OPENING, while the other branch starts in INITIAL;
            // both reach ACTIVE only at the end of run.
            context = new AgentSessionContext(sessionUuid)
                    .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING)
                    .setVid(request.getVid())
                    .setTransporterHost(th)
                    .setProxyTransporterHost(request.getProxyTransporterHost())
                    .setMountToProxyTransporter(isMountToProxyTransporter)
                    .setTransporterVid(request.getTransporterVid())
                    .setProxyTransporterVid(request.getProxyTransporterVid())
                    .setIpAddress(request.getIpAddress())
                    .setPort(request.getPort())
                    .setCredential(request.getCredential())
                    .setTargetType(ResourceConstants.TYPE.BACKUP_OBJECT)
                    .setConnectionType(AgentSessionContext.CONNECTION_TYPE.TRANSPORTER)
                    .setSourceWindows(request.getIsSourceWindows() != null && request.getIsSourceWindows())
                    .setOsType(vmAgentOsType != null ? vmAgentOsType : getOsType(th))
                    .setWindows(vmAgentOsType != null ? vmAgentOsType == PhysicalConstants.OS_TYPE.WINDOWS : !th.isUnixLikeTransporter())
                    .setProxyTransporterWindows(isMountToProxyTransporter && proxyTransporterHost != null && !proxyTransporterHost.isUnixLikeTransporter());
        } else {
            // No transporter host, OS type or Windows flag is set here, so the drive letter step
            // later runs only if isWindows is true by some other means.
            context = new AgentSessionContext(sessionUuid)
                    .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                    .setVid(request.getVid())
                    .setIpAddress(request.getIpAddress())
                    .setPort(request.getPort())
                    .setCredential(request.getCredential())
                    .setTargetType(ResourceConstants.TYPE.BACKUP_OBJECT)
                    .setConnectionType(request.getVid() == null ? AgentSessionContext.CONNECTION_TYPE.IP : AgentSessionContext.CONNECTION_TYPE.VM)
                    .setSourceWindows(request.getIsSourceWindows() != null && request.getIsSourceWindows());

        }

        // Proxy lookup is best effort: any exception is printed and ignored, and the session
        // continues without proxy info.
        try {
            //try to set transporter host proxy info
            if (context.getVid() != null) {
                //check if the VM has a related transporters
                VirtualMachine vm = InventoryUtils.getExisting(gr, context.getVid());
                // Only VMs that implement ProxyTransporterAware can supply a proxy transporter; a
                // null result leaves the context unchanged.
                if (vm instanceof ProxyTransporterAware) {
                    TransporterHost proxyTransporterHost = ((ProxyTransporterAware) vm).getProxyTransporterFromVm(gr);
                    if (proxyTransporterHost != null) {
                        context.setTransporterHostProxyInfo(proxyTransporterHost);
                    }
                }
            } else if (request.getHostVid() != null) {
                // The host path is only tried when no VM vid is set.
                VirtualHost host = InventoryUtils.getExisting(gr, request.getHostVid());
                if (host instanceof DiscoveryItemAware) {
                    DiscoveryItem di = ((DiscoveryItemAware) host).getDiscoveryItem();
                    di = gr.reattach(di);
                    String proxyVid = di.getProxyTransporterVid();
                    if (proxyVid != null) {
                        TransporterHost proxyTransporterHost = InventoryUtils.getExisting(gr, proxyVid);
                        context.setTransporterHostProxyInfo(proxyTransporterHost);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A DC transporter, when given, is applied after the proxy lookup above, so it overwrites
        // any proxy info set there. Unlike that lookup, a failure here is fatal. No locks are held
        // yet, so the exception is thrown without closing the session.
        if (request.getDcTransporterVid() != null) {
            try {
                TransporterHost dcTh = InventoryUtils.getExisting(gr, request.getDcTransporterVid());
                context.setTransporterHostProxyInfo(dcTh);
            } catch (ItemNoLongerExistsException e) {
                throw new RtsItemRecoveryServiceException(Lang.get("service.active.dc.not.found", request.getDcTransporterVid()), e);
            } catch (RuntimeException e) {
                throw new RtsItemRecoveryServiceException(e);
            }

        }

        // The request carries the application type as a DTO value; it is converted to the
        // FlrConstants enum here.
        context.setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, request.getAppType()));
        // createSnapshot later decides whether lockResources takes an exclusive VM lock.
        context.setCreateSnapshot(request.getCreateSnapshot());
        context.setRunCleanupOnFailures(request.isRunCleanupOnFailures());
        context.setCheckPrerequisites(request.isCheckPrerequisites());
        context.setTryInstallAgentLinux(request.isTryInstallAgentLinux());
        context.setCheckService(request.isCheckService());
        // The scanning flag also keeps the stored session alive in shouldProlong below.
        context.setScanning(request.isScanning());
        context.setFastServicePolling(request.isFastServicePolling());
        // VM sessions lock the VM plus a per-VM agent session name, transporter sessions lock the
        // transporter, and IP sessions take no locks. After a failed lock the session is closed to
        // release the locks already stored in the context.
        if (context.getConnectionType() == AgentSessionContext.CONNECTION_TYPE.VM) {
            try {
                lockResources(context);
            } catch (Throwable e) {
                //on failure, close the session to release its locks
                closeSession(context, false);
                // Catching Throwable means even errors are wrapped, so callers only ever see
                // RtsItemRecoveryServiceException from a failed lock.
                throw new RtsItemRecoveryServiceException(e);
            }
        } else if (context.getConnectionType() == AgentSessionContext.CONNECTION_TYPE.TRANSPORTER) {
            try {
                lockTransporter(context);
            } catch (Throwable e) {
                //on failure, close the session to release its locks
                closeSession(context, false);
                throw new RtsItemRecoveryServiceException(e);
            }
        }
        try {
            /*
             * Opening an agent session may take long. The session is stored under its uuid together with a
             * callback that closes it on expiry.
             */
            agentSessionService.openAgentSession(context);
            // The folder lookup is recorded only after the agent session opened without throwing.
            agentFolderLookup.record(context);

            // The context is stored in the ITEM_RECOVERY_SERVICE namespace under the session uuid;
            // closeAllSessions scans the same namespace.
            this.ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, context, 10, new EphemeralCallback() {
                @Override
                public boolean shouldProlong(final Object object) {
                    // The flags are read while holding the context's LOCK object, so the decision
                    // uses one state of the context.
                    synchronized (context.getLOCK()) {
                        // The virtual mount context may be null when no mount was started, which
                        // counts as not opening.
                        boolean opening = context.getVirtualMountSessionContext() != null && context.getVirtualMountSessionContext().isOpeningInProgress();
                        // Any one of the three is enough to keep the entry; for example, a
                        // scanning session with no recovery in progress is still prolonged.
                        return context.isRecoveryInProgress() || opening || context.isScanning();
                    }
                }

                @Override
                public void onAfterRemove(final Object object) {
                    // A removed entry is closed without force, releasing its locks the same way as
                    // a failed open.
                    closeSession((AgentSessionContext) object, false);
                }
            });

            // Drive letters are only counted for Windows sessions. That method catches its own
            // failures, so a counting problem does not close the session.
            if (context.isWindows()) {
                collectWindowsDriveLetterCount(context);
            }
        } catch (Throwable e) {
            //on failure, close the session to release its locks
            closeSession(context, false);
            // A failure after storing also closes the session and releases its locks before the
            // error is thrown.
            throw new RtsItemRecoveryServiceException(e);
        }
        // ACTIVE is set only after locking, opening, storing and drive counting have all finished.
        context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
        alerter.eventInfo(EventConstants.SOURCE.RTS, new AgentSessionOpenedEvent(request.getUserSessionId(), sessionUuid));

        // The second argument is left null.
        return new CreateAgentResponse(sessionUuid, null);
    }

    /**
     * Prefers the physical machine type from the deployment info; otherwise it upper-cases the
     * runtime OS string (for example "linux" becomes "LINUX") before converting it, and returns
     * null when neither is known.
     */
    private PhysicalConstants.OS_TYPE getOsType(TransporterHost th) {
        PhysicalDeploymentInfo physicalDeploymentInfo = th.getPhysicalDeploymentInfo();
        if (physicalDeploymentInfo != null) {
            return DtoHelperService.convertTo(PhysicalConstants.OS_TYPE.class, physicalDeploymentInfo.getPhysicalMachine().getType());
        } else if (th.getRuntimeInfo() != null && th.getRuntimeInfo().getOs() != null) {
            return DtoHelperService.convertTo(PhysicalConstants.OS_TYPE.class, th.getRuntimeInfo().getOs().toUpperCase());
        }
        return null;
    }

    private PhysicalConstants.OS_TYPE getVmAgentOsType(TransporterHost th, String requestVid) {
        // Applies only to VM agents that report no OS themselves; the VM vid comes from the host,
        // or from the request when the host has none.
        if (th.isVmAgent() && th.getPhysicalDeploymentInfo() == null && (th.getRuntimeInfo() == null || th.getRuntimeInfo().getOs() == null)) {
            String vmVid = th.getVmVid() != null ? th.getVmVid() : requestVid;
            try {
                // InventoryUtils.get is used here, and the instanceof check guards against a
                // result that is not a VirtualMachine.
                Object iom = InventoryUtils.get(gr, vmVid);
                if (iom instanceof VirtualMachine && ((VirtualMachine) iom).getOsType() != null) {
                    // Maps the VM's OS type onto the physical OS enum; any type other than these
                    // three gives null, so the caller falls back to getOsType.
                    switch ((((VirtualMachine) iom).getOsType())) {
                        case WINDOWS:
                            return PhysicalConstants.OS_TYPE.WINDOWS;
                        case LINUX:
                            return PhysicalConstants.OS_TYPE.LINUX;
                        case AIX:
                            return PhysicalConstants.OS_TYPE.AIX;
                        default:
                            return null;
                    }
                }
            } catch (RuntimeException re) {
                // A runtime failure is only reported; null is returned and the caller falls back
                // to getOsType.
                alerter.error(re);
            }
        }
        return null;
    }

    /**
     * The transporter host is switched for the count alone. The finally block restores the
     * original host even if the call throws, so later operations on the context still see it.
     */
    private void collectWindowsDriveLetterCount(AgentSessionContext context) {
        //collect the number of windows drives from windows OS
        //when mounting to the proxy transporter, the transporter host is temporarily switched to it
        TransporterHost previousTransporterHost = context.getTransporterHost();
        try {
            if (context.isMountToProxyTransporter()) {
                context.setTransporterHost(context.getProxyTransporterHost());
            }
            context.setWindowsDriveLetterCount(agentSessionService.getNumberWindowsDriveLetter(context));
        } catch (Throwable t) {
            // A failed count leaves null and logs a warning; the session still opens.
            context.setWindowsDriveLetterCount(null);
            alerter.l7warn("services.rts.session.drive.letter.count.failed", context.getUuid(), Utils.getDescription(t));
        } finally {
            context.setTransporterHost(previousTransporterHost);
        }
    }

    private void lockTransporter(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        // Uses the same owner format as lockResources, so all of a session's locks belong to one
        // owner.
        LockOwner lockOwner = LockOwner.create(MessageFormat.format(LOCK_OWNER, context.getUuid()));
        TransporterHost th = null;
        try {
            // Re-reads the transporter from inventory, falling back to the host already stored in
            // the context, the same way run does.
            th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (ItemNoLongerExistsException noem) {
            //fall back to the transporter host stored in the context
            th = context.getTransporterHost();
        }
        if (th == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }

        LockTransporterForProcessingRequest sourceRequest = new LockTransporterForProcessingRequest(th, lockOwner, LockingConstants.LOCK_REASON.AGENT_SESSION, false, true, false);
        LockContainer locks;
        try {
            locks = transporterService.lockTransporterForProcessing(sourceRequest);
            // The locks are stored in the context before assertLocked can throw, so the caller's
            // closeSession can release whatever was granted.
            context.setLocks(locks);
            LockUtils.assertLocked(locks);

            // The proxy transporter is locked too when the session mounts to it.
            if (context.isMountToProxyTransporter() && context.getProxyTransporterVid() != null) {
                TransporterHost proxyTh = null;
                try {
                    proxyTh = InventoryUtils.getExisting(gr, context.getProxyTransporterVid());
                } catch (ItemNoLongerExistsException e) {
                    // A missing proxy is fatal even though the transporter lock is already stored;
                    // the caller's closeSession releases that lock.
                    throw new RtsItemRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getProxyTransporterVid()));
                }
                LockTransporterForProcessingRequest proxySourceRequest = new LockTransporterForProcessingRequest(proxyTh, lockOwner, LockingConstants.LOCK_REASON.AGENT_SESSION, false, true, false);
                LockContainer proxyTransporterLockContainer = transporterService.lockTransporterForProcessing(proxySourceRequest);
                // Only successful locks are merged into the stored container, and again they are
                // stored before the assert, for the same release reason.
                locks = LockContainer.mergeSuccessfulLocks(locks, proxyTransporterLockContainer);
                context.setLocks(locks);
                LockUtils.assertLocked(proxyTransporterLockContainer);
            }
        } catch (LockServiceException e) {
            // Lock and transporter service failures are wrapped; other runtime exceptions
            // propagate to the Throwable catch in run.
            throw new RtsItemRecoveryServiceException(e);
        } catch (TransporterServiceException e) {
            throw new RtsItemRecoveryServiceException(e);
        }
    }

    private void lockResources(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        VirtualMachine vm = null;
        try {
            vm = InventoryUtils.getExisting(gr, context.getVid());

            //lock the source object
            LockOwner lockOwner = LockOwner.create(MessageFormat.format(LOCK_OWNER, context.getUuid()));
            // Boolean.TRUE.equals treats a null createSnapshot as false, so the VM is locked
            // exclusively only when a snapshot is requested.
            boolean exclusiveVmLock = Boolean.TRUE.equals(context.isCreateSnapshot());
            LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                    .setBindToThread(false)
                    .setLockOwner(lockOwner)
                    .setSourceObject(vm)
                    .setExclusive(exclusiveVmLock)
                    .setLockReason(LockingConstants.LOCK_REASON.AGENT_SESSION);
            final LockContainer locks = hypervisorDiscoveryService.lockSourceItemForProcessing(request);
            // Stored before the grant check so that partial grants are released when the session
            // is closed.
            context.setLocks(locks);
            if (!locks.areAllGranted()) {
                BlockingLockInfo blockingInfo = locks.getFirstBlockingLockInfo();
                String reason;
                // When another agent session blocks the lock, the short busy message is used;
                // otherwise the message names the blocking activity.
                if (blockingInfo != null && blockingInfo.getLockReason() == LockingConstants.LOCK_REASON.AGENT_SESSION) {
                    reason = Lang.get("services.rts.recovery.server.busy");
                } else {
                    String activityName = LockUtils.getBlockingActivity(locks, gr);
                    reason = Lang.get("common.lock.reason", Lang.get("services.rts.recovery.server"), activityName);
                }
                throw new RtsItemRecoveryServiceException(reason);
            }

            // After the VM lock, a second exclusive lock on the per-VM session name stops two
            // agent sessions from sharing one VM.
            LockResult agentSessionLock = lockService.lock(LockRequest.exclusive(MessageFormat.format(AGENT_SESSION_LOCK_TARGET, context.getVid()), lockOwner, LockingConstants.LOCK_REASON.AGENT_SESSION, false));
            // The single result is wrapped in a container, with its blocking info, so it can be
            // merged and checked like the VM locks.
            LockContainer agentSessionLocks = new LockContainer(Collections.singletonList(agentSessionLock), agentSessionLock.getFirstBlockingLockInfo());

            // The merged locks are stored before the check, so a refused session-name lock still
            // leaves the VM lock in the context for release.
            context.setLocks(LockContainer.mergeSuccessfulLocks(locks, agentSessionLocks));
            if (!agentSessionLocks.areAllGranted()) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.busy"));
            }
        } catch (ItemNoLongerExistsException pe) {
            // ItemNoLongerExistsException is rethrown unchanged, while any other throwable is
            // wrapped.
            throw pe;
        } catch (Throwable t1) {
            throw new RtsItemRecoveryServiceException(t1);
        }
    }

    /**
     * Force-closes all stored agent sessions.
     */
    public void closeAllSessions() {
        // Entries in the namespace that are not AgentSessionContext instances are skipped.
        List<Object> lst = ephemeralDataService.getAll("ITEM_RECOVERY_SERVICE");
        for (Object o : lst) {
            if (o instanceof  AgentSessionContext) {
                AgentSessionContext context = (AgentSessionContext) o;
                alerter.l7info("services.rts.session.force.close", context.getUuid());
                // Unlike every other close in this class, this one passes force as true.
                closeSession(context, true);
            }
        }
    }

    /**
     * Close failures are only reported, so the exception that triggered the close is the one the
     * caller throws.
     */
    private <C extends AbstractSessionContext<C, ?>> void closeSession(C context, boolean force) {
        final CloseContextRequest<C> closeRequest = createCloseRequest(context, force);
        try {
            agentSessionCloseOperation.run(closeRequest);
        } catch (RtsItemRecoveryServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Builds a synchronous close request for the given context, with account info from
     * BasicAccountInfo.create and the given force flag.
     */
    public static <C extends AbstractSessionContext<C, ?>> CloseContextRequest<C> createCloseRequest(C context, boolean force) {
        final CloseContextRequest<C> closeRequest = new CloseContextRequest<>();
        closeRequest.setExplicitContext(context);
        closeRequest.setAccountInfo(BasicAccountInfo.create());
        closeRequest.setForce(force);
        closeRequest.setAsync(false);
        return closeRequest;
    }
}
