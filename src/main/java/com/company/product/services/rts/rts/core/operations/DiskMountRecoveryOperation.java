/*
 * Mounts the disks chosen for an item-recovery session on the agent host, keeps them mounted while
 * checking the transporter, then closes the sessions and reports the outcome as events. run either
 * queues doMount as a background task or calls it directly. doMount uses prepareData to load the
 * agent and disk-mount session contexts from ephemeral storage and to build forced, synchronous
 * close requests, then mounts the disks, assigns drive letters and hands over to handleResponse.
 * handleResponse waits in one-second steps until a timeout, a stop request or a lost transporter,
 * then closes both sessions through cleanup and raises the completion event. The
 * ItemRecoveryOperation stored in the agent context's operation map is the shared state that
 * carries the stop flag, status and reason between these steps.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.ExpandCloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.AssignLettersRequest;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.events.DiskMountCompletedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountStartedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountSucceededEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.model.ScanServerSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.Utils;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DiskMountRecoveryOperation extends  AbstractItemRecoveryOperation{

    @Autowired
    private AssignLettersOperation assignLettersOperation;
    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;
    /**
     * Performs the actual mount; the volumes in its response feed drive-letter assignment, and it
     * also builds the connection-lost message used by the wait loop.
     */
    @Autowired
    private DiskMountSessionService diskMountSessionService;
    /**
     * Used by cleanup to close the disk-mount session before agentSessionCloseOperation closes the
     * agent session.
     */
    @Autowired
    private DiskMountSessionCloseOperation diskMountSessionCloseOperation;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private EventRenderingService eventRenderingService;
    /**
     * Read in handleResponse for the mount wait timeout, given in minutes.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * A number of milliseconds to pause between checks while the disks stay mounted
     */
    private static final long DISK_MOUNT_DELAY = 1000;

    /**
     * The amount of time after which a transporter connection is checked by pinging it.
     */
    private static final long PING_TIMEOUT_DURATION = 5 * 60 * 1000;

    /**
     * The number of failed pings of a transporter that are tolerated (to check whether a transporter is online).
     * Once more pings fail in a row, the mount operation fails.
     */
    private static final int PING_TIMEOUT_QUANTITY = 3;

    /**
     * Substring searched for in the protocol text returned by drive-letter assignment; when it is
     * found, the mount response is turned into a failure with a no-free-letter reason.
     */
    private static final String CAN_NOT_DETECT_DRIVE_LETTER_LOG = "Cannot detect a new unused drive letter";

    /**
     * Mounts disks that were selected in the disk mount dialog
     */
    public DiskMountResponse run(final MountDisksRequestDto request) throws RtsItemRecoveryServiceException {
        DiskMountResponse response = null;

        try {

            // In async mode the caller gets null at once; the queued task's response is discarded
            // and errors inside it only reach the alerter, because doMount reports the outcome
            // through events itself.
            if (request.isAsync()) {
                taskExecutorService.queue(
                    Lang.get("services.rts.recovery.task"),
                    BasicAccountInfo.create(),
                    new TaskClosure() {
                        @Override
                        public void execute(BeanFactory factory) {

                            try {
                                doMount(request);
                            }
                            catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                    }
                );
            }
            else {
                response = doMount(request);
            }

            return response;
        }
        catch (Throwable t) {
            // Errors from queueing the task, or anything a synchronous doMount lets escape, reach
            // the caller wrapped in RtsItemRecoveryServiceException.
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Creates a Universal plugin instance
     *
     * @return transporter service
     */
    private TransporterService createTransporterService() throws PluginServiceException {
        // A new plugin instance is created on each call, with a log service bound to this
        // operation's alerters; the cast relies on the UNIVERSAL type producing a UniversalPlugin.
        UniversalPlugin universalPlugin = (UniversalPlugin) pluginService.createPluginInstance(
                PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                new PluginLogServiceImpl(alerter, alerterDump));

        return universalPlugin.getTransporterService();
    }

    /**
     * Mounts disks that were selected in the disk mount dialog
     */
    private DiskMountResponse doMount(MountDisksRequestDto request) {
        // Start time for the duration in DiskMountSucceededEvent, so that duration covers context
        // preparation, mounting and letter assignment.
        long mountStartedAtMs = System.currentTimeMillis();

        ExpandCloseContextRequest expandCloseContextRequest = new ExpandCloseContextRequest();
        ScanServerSessionContext scanServerSessionContext = new ScanServerSessionContext();
        // Passing null makes prepareData register a new operation and send the start event, unless
        // the agent context already holds an operation; it also fills the two holders created just
        // above.
        prepareData(request, scanServerSessionContext, expandCloseContextRequest, null);

        AgentSessionContext   context  = scanServerSessionContext.getAgentSessionContext();
        DiskMountSessionContext diskMountSessionContext = scanServerSessionContext.getDiskMountSessionContext();

        // The first entry of the agent context's operation map; it is null when the agent context
        // is missing or holds no operation, and that case is reported as an uninstalled agent.
        ItemRecoveryOperation operation = getOperation(context).isPresent() ?
                getOperation(context).get() : null;

        DiskMountResponse response = null;

        String malwareDetectionFailedReason = request.getMalwareDetectionFailedReason();
        // With skipHandleResponse set, waiting, cleanup and the completion event are left out of
        // this method, and a failed mount is returned at once.
        boolean skipHandleResponse = request.isSkipHandleResponse();

        try {
            // infected
            if(malwareDetectionFailedReason != null ||
                //agent uninstalled
                operation == null ||
                    //stopped
                    operation.getRequest().isStop()) {
                // The message takes the first case that matches, in this order: no operation, stop
                // requested, malware detection reason. The catch below turns this exception into a
                // completion event.
                throw new RtsItemRecoveryServiceException ( operation == null ?
                        Lang.get("services.agent.was.uninstalled"):
                   operation.getRequest().isStop() ?
                        Lang.get("activity.recovery.disk.mount.complete.title.stop") :
                        malwareDetectionFailedReason
                )  ;
            }

            operation.setStarted();
            // While this flag is set, a non-forced close in DiskMountSessionCloseOperation leaves
            // the session alone; the close requests built in prepareData are forced, so cleanup
            // still closes it.
            diskMountSessionContext.setRecoveryInProgress(true);

            response = diskMountSessionService.mountDisks(diskMountSessionContext, context,null, request);

            alerter.l7info("services.rts.diskmount.response", response);

            // A failed mount returns here before drive letters are assigned; a successful one
            // still gets letters even when skipHandleResponse is set.
            if(response.isFailed() && skipHandleResponse){
                return response;
            }

            ExecuteScriptResponse executeScriptResponse = assignLettersOperation.run(
                    new AssignLettersRequest( context, response.getVolumes(), context.getCredential().getUsername() == null ));
            if( executeScriptResponse != null){
                String protocol = executeScriptResponse.getProtocol();
                response.setLog(protocol);
                // A missing free letter is reported as a failure, so handleResponse skips the
                // wait, closes both sessions and raises a FAILED completion.
                if(protocol.contains(CAN_NOT_DETECT_DRIVE_LETTER_LOG)){
                    response.setFailed( true );
                    response.setReason( Lang.get("services.rts.diskmount.no.free.drive.letter") );
                }
            }

            // When this is skipped, the sessions stay open and this method sends no completion
            // event.
            if(!skipHandleResponse) {
                handleResponse(response, scanServerSessionContext, expandCloseContextRequest, operation, mountStartedAtMs);
            }
        } catch (Throwable t) {
            // Reached by the early stop, missing-operation or malware exception, and by any
            // failure in mounting, letter assignment or handleResponse.
            alerter.error(t);
            // skipNotify suppresses both cleanup and the completion event, so the sessions stay
            // open.
            if(!request.isSkipNotify()) {
                cleanup(
                    expandCloseContextRequest.getDiskMountCloseRequest(),
                    expandCloseContextRequest.getAgentCloseRequest()
                );
                // Status is STOPPED when a stop was requested and FAILED otherwise. For example,
                // with no operation, no response and no malware reason, getReason falls through to
                // the description of the thrown exception.
                notifyOnCompletion(
                    diskMountSessionContext,
                    operation != null && operation.getRequest().isStop() ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.FAILED,
                    operation != null ? operation.getId() : null,
                    getReason((response !=null ? response.getReason() : null), malwareDetectionFailedReason, operation, t)
                );
            }
        }

        // Null when the failure happened before mountDisks returned, and also in every case where
        // the early check threw.
        return response;
    }

    /**
     * This method handles response
     */
    private void handleResponse(RecoveryResponse response, ScanServerSessionContext scanServerSessionContext, ExpandCloseContextRequest expandCloseContextRequest, ItemRecoveryOperation operation, long mountStartedAtMs) throws PluginServiceException, GenericException {
        AgentSessionContext context = scanServerSessionContext.getAgentSessionContext();
        DiskMountSessionContext diskMountSessionContext = scanServerSessionContext.getDiskMountSessionContext();
        boolean interrupted = false;

        // A failed response skips the wait and goes straight to cleanup and a FAILED completion.
        if (!response.isFailed()) {
            // No success event is sent when a stop was already requested; the wait loop below then
            // ends at once.
            if (!operation.getRequest().isStop()) {
                notifyOnMountSucceeded(context, operation.getId(), mountStartedAtMs);
            }

            // Transporter probing targets the host recorded in the agent session context.
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(context.getHostInfo());
            TransporterService transporterService = createTransporterService();

            //defaults to 12 hours if the setting is absent.
            long diskMountWaitTimeoutMs = (long)settingsService.getIntegerValue("system.uor.operation.timeout.minutes",
                    720) * 60 * 1000; /*minutes in ms*/

            // Compared with the timeout above, which casts the minutes to long before multiplying;
            // the default of 720 minutes gives 43,200,000 ms, and larger settings do not overflow
            // int. Both counters advance only by DISK_MOUNT_DELAY per step, so they count sleep
            // time and not the time spent probing.
            long diskMountStartTime = 0;
            long timeSinceLastPing = 0;
            // Counts consecutive failed probes; any successful probe resets it to zero.
            int numberOfPingFailures = 0;

            // Ends on timeout, on a stop request (checked once per second), on a lost transporter
            // or on interrupt; reaching the timeout counts as a normal completion.
            while (
                diskMountStartTime < diskMountWaitTimeoutMs &&
                !operation.getRequest().isStop()
                ) {
                try {
                    // The first probe happens after 300 one-second steps, which is five minutes
                    // into the wait.
                    if (timeSinceLastPing >= PING_TIMEOUT_DURATION) {
                        ProbeTransporterResponse probeTransporterResponse = transporterService.probeTransporter(
                            ProbeTransporterRequest.builder().transporter(transporterHostInfo).build()
                        );

                        if (probeTransporterResponse.isAvailable()) {
                            numberOfPingFailures = 0;
                            timeSinceLastPing = 0;
                        } else {
                            // With PING_TIMEOUT_QUANTITY at 3, the fourth consecutive failure ends
                            // the wait, with probes at 5, 10, 15 and 20 minutes after the last
                            // successful one.
                            if (++numberOfPingFailures > PING_TIMEOUT_QUANTITY) {
                                response.setFailed(true);
                                response.setReason(
                                    diskMountSessionService.getConnectionErrorMessage(
                                            diskMountSessionContext, context,
                                            "services.rts.diskmount.connection.was.lost"
                                    )
                                );

                                break;
                            }

                            // Resetting here spaces the next probe another five minutes out
                            // instead of probing on every step.
                            timeSinceLastPing = 0;
                        }
                    }

                    Thread.sleep(DISK_MOUNT_DELAY);
                    diskMountStartTime += DISK_MOUNT_DELAY;
                    timeSinceLastPing += DISK_MOUNT_DELAY;
                } catch (InterruptedException e) {
                    // An interrupt ends the wait; the thread's interrupt flag is set again after the
                    // cleanup below. Other exceptions from the probe leave this method and reach
                    // the catch in doMount, which cleans up and reports FAILED.
                    interrupted = true;
                    break;
                }
            }
        }

        // Runs on every way out of the wait, including failure, stop and interrupt, and closes the
        // disk-mount session before the agent session.
        cleanup(expandCloseContextRequest.getDiskMountCloseRequest(), expandCloseContextRequest.getAgentCloseRequest());

        // Read after the wait, so a stop that ended the loop is reported as STOPPED rather than
        // COMPLETED.
        boolean wasStopped = operation.getRequest().isStop();

        // A failure here covers a failed mount, no free drive letter or a lost transporter; the
        // operation takes its reason from the response.
        if (response.isFailed()) {
            operation.setFailed().setReason(response.getReason());
            notifyOnCompletion(diskMountSessionContext, FlrConstants.OPERATION_STATUS.FAILED, operation.getId(), operation.getReason());
        } else {
            // A stopped operation is still marked succeeded; only the event status tells STOPPED
            // apart from COMPLETED.
            operation.setSucceeded();
            notifyOnCompletion(diskMountSessionContext,
                    wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED,
                    operation.getId(), operation.getReason());
        }
        // Set again so that code further up the call stack can still see the interrupt.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     *
     * @param responseReason recovery error message
     * @param malwareDetectionFailedReason detection error message
     * @param operation recovery operation
     * @param t error
     * @return reason
     */
    public String getReason(String responseReason, String malwareDetectionFailedReason, ItemRecoveryOperation operation, Throwable t) {
        // Precedence is the malware reason, then responseReason, then the operation's reason, then
        // the throwable's description. For example, responseReason "X" with malware reason "M"
        // gives "M", and when all three are null the result is Utils.getDescription(t).
        String reason = (responseReason == null) ?
                (operation != null) ?   operation.getReason() : null
                : responseReason;

        if(malwareDetectionFailedReason != null){
            reason = malwareDetectionFailedReason;
        }

        if(reason == null){
            reason = Utils.getDescription(t);
        }

        return reason;
    }

    /**
     * Get all data we need for mount/unmount operations
     */
    public void prepareData(MountDisksRequestDto request, ScanServerSessionContext scanServerSessionContext, ExpandCloseContextRequest expandCloseContextRequest, ItemRecoveryOperation operation) {
        boolean needNotifyOnstart = true;

        // Both contexts are looked up in the ITEM_RECOVERY_SERVICE ephemeral store by the session
        // ids in the request, and either one may be null.
        AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get(
                "ITEM_RECOVERY_SERVICE", request.getAgentSession()
        );

        DiskMountSessionContext diskMountSessionContext = (DiskMountSessionContext) ephemeralDataService.get(
                "ITEM_RECOVERY_SERVICE", request.getDiskMountSession()
        );

        // Stored even when null, so callers such as doMount read whatever was found.
        scanServerSessionContext.setAgentSessionContext(context)
                .setDiskMountSessionContext(diskMountSessionContext);

        // When a context is missing, no operation is registered, no close requests are built and
        // no start event is sent, so the close request getters stay unset for the caller.
        if (context == null || diskMountSessionContext == null) {
            return;
        }

        if(operation == null){
            // An operation that is already in the agent context is left as it is for doMount to
            // pick up, so no second start event is sent.
            if(getOperation(context).isPresent()){
                needNotifyOnstart = false;
            } else {
                // A new operation with an empty RecoveryRequest; doMount and handleResponse read
                // its stop flag.
                operation =  new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
                needNotifyOnstart = !request.isSkipNotify();
            }
        }
        if (operation != null) {
            // Registering the operation in the agent context is how getOperation in doMount finds
            // it.
            context.getOperations().put(operation.getId(), operation);
        }

        // Both close requests are forced and synchronous, so the disk-mount close ignores the
        // recovery-in-progress flag and cleanup returns only after the close has run.
        CloseContextRequest diskMountCloseRequest = (CloseContextRequest) new CloseContextRequest<>()
                .setExplicitContext(diskMountSessionContext)
                .setAccountInfo(BasicAccountInfo.create())
                .setForce(true)
                .setAsync(false);

        CloseContextRequest agentCloseRequest =
                (CloseContextRequest) new CloseContextRequest<>()
                        .setExplicitContext(context)
                        .setAccountInfo(BasicAccountInfo.create())
                        .setForce(true)
                        .setAsync(false);

        expandCloseContextRequest
                .setAgentCloseRequest(agentCloseRequest)
                .setDiskMountCloseRequest(diskMountCloseRequest);
        // operation is non-null here, because the flag stays true only when an operation was
        // passed in or a new one was created.
        if (needNotifyOnstart) {
            notifyOnStart(
                    operation.getId(),
                    context,
                    diskMountSessionContext,
                    request.getSelectedDisks(),
                    request.getMalwareDetectionDto());            
        }        
    }

    /**
     * Get recovery operation
     *
     * @return Recovery operation
     */
    private Optional<ItemRecoveryOperation> getOperation(AgentSessionContext context){
        // A null context gives an empty Optional, so callers do not have to check for null first.
        return context != null ? context.getOperations().values().stream().findFirst() : Optional.empty();
    }

    /**
     * Closes disk mount and agent sessions
     */
    private void cleanup(CloseContextRequest diskMountCloseRequest, CloseContextRequest agentCloseRequest) {
        // Each close is caught on its own, so a failure while closing the disk-mount session still
        // lets the agent session close; errors are only logged.
        try {
            diskMountSessionCloseOperation.run(diskMountCloseRequest);
        } catch (Throwable e) {
            alerter.error(e);
        }
        try {
            agentSessionCloseOperation.run(agentCloseRequest);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * This method triggers DiskMountStartedEvent
     */
    private void notifyOnStart(String operationUuid, AgentSessionContext agentContext, DiskMountSessionContext diskMountContext, String[] selectedDisks, MalwareDetectionDto malwareDetectionDto) {
        // Builds the start event from both contexts, the selected disks and the malware detection
        // data; failures are logged so that a failed notification does not stop the mount.
        try {
            alerter.eventInfo(
                EventConstants.SOURCE.RTS,
                new DiskMountStartedEvent(
                    agentContext.getUuid(), diskMountContext.getUuid(), operationUuid,
                    new SessionRequestDto()
                        .setHvType(diskMountContext.getHvType())
                        .setTargetType(diskMountContext.getTargetType()).setTargetId(diskMountContext.getTargetId())
                        .setSavePointId(diskMountContext.getSpId()).setAppType(FlrConstants.APP_TYPE.NONE).setOlrSupport(false),
                    new AgentSessionRequestDto()
                        .setCredentialDto(agentContext.getCredential()).setInstance(agentContext.getInstance())
                        .setVid(agentContext.getVid()).setTransporterVid(agentContext.getTransporterVid())
                        .setIpAddress(agentContext.getIpAddress()).setPort(agentContext.getPort()),
                    new DiskMountRequestDto().setSelectedDisks(selectedDisks).setMalwareDetectionDto(malwareDetectionDto),
                    getTargetName(agentContext)
                )
            );
        }
        catch(Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * This method returns target name
     *
     * @return Agent IP's address or hostname
     */
    private String getTargetName(AgentSessionContext agentContext) {
        // Falls back to the agent's IP address when no inventory object exists for its vid or that
        // object's name is empty.
        String name = agentContext.getIpAddress();
        Identifiable target = (Identifiable) InventoryUtils.get(gr, agentContext.getVid() );
        if(Objects.nonNull(target) && !StringUtils.isEmpty(target.getName())){
            name = target.getName();
        }
        return  name;
    }
    /**
     * This method returns target type
     *
     * @return target type
     */
    private String getTargetType(AgentSessionContext agentContext) {
        Identifiable target = (Identifiable) InventoryUtils.get(gr, agentContext.getVid() );
        // Targets that carry a hypervisor type are described by that type through the event
        // rendering service; any other target gets a fixed localized label.
        if (target instanceof HypervisorTypeAware) {
            return Lang.getString(eventRenderingService.describe(EventConstants.ACTIVITY.NONE, ((HypervisorTypeAware)target).getHvType()).getSourceObject(false));
        }
        return Lang.get("activity.recovery.disk.mount.succeeded.target.ip");
    }
    /**
     * This method triggers DiskMountSucceededEvent
     */
    private void notifyOnMountSucceeded(AgentSessionContext agentContext, String operationUuid, long mountStartedAtMs) {
        try {
            // The duration runs from the start of doMount to now; for example, mounting and letter
            // assignment that took 42 seconds give 42,000 ms.
            alerter.eventInfo(
                EventConstants.SOURCE.RTS,
                new DiskMountSucceededEvent(
                    operationUuid,
                    getTargetName(agentContext),
                    getTargetType(agentContext),
                    System.currentTimeMillis() - mountStartedAtMs
                )
            );
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * This method triggers DiskMountCompletedEvent
     */
    private void notifyOnCompletion(DiskMountSessionContext diskMountSessionContext, FlrConstants.OPERATION_STATUS operationStatus, String operationUuid, String reason) {
        try {
            // Any failure while looking up the target object or raising the event is only logged,
            // and in that case no completion event is sent.
            BackupObject targetBackupObject = (BackupObject) InventoryUtils.getExisting(
                gr, InventoryTypeService.toVid(diskMountSessionContext.getTargetType(), diskMountSessionContext.getTargetId())
            );

            // Severity is ERROR only for FAILED; STOPPED and COMPLETED are sent as INFO.
            alerter.event(
                    operationStatus == FlrConstants.OPERATION_STATUS.FAILED ?
                        PlatformEventConstants.SEVERITY.ERROR :
                        PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS,
                    new DiskMountCompletedEvent(operationUuid, operationStatus, reason, targetBackupObject.getName()));
            } catch (Throwable t) {
                alerter.error(t);
            }
    }
}
