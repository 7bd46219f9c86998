/*
 * Opens a virtual mount recovery session. It builds a session context tied to an agent context,
 * registers one progress-tracking recovery operation, and stores the context in ephemeral storage,
 * where removing the entry closes the session. The mount is then opened either inline or as a
 * queued background task. The ephemeral callback keeps the entry alive while the agent reports
 * recovery in progress or the context is flagged as opening. The caller gets back the session UUID
 * and the operation id so it can track progress.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionOpenedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;
import com.company.product.services.util.ephemeral.EphemeralCallback;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualMountSessionOpenOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    /**
     * In async mode this returns at once with the session and operation ids. In sync mode it
     * returns only after the open finishes, and wraps any failure in
     * RtsItemRecoveryServiceException.
     */
    public OpenResponse createVirtualMountSession(AgentSessionContext agentContext, VirtualMountRequest request)
            throws RtsItemRecoveryServiceException {
        String sessionUuid = UUID.randomUUID().toString();
        final VirtualMountSessionContext context = ((new VirtualMountSessionContext(sessionUuid)
                .setUserSessionId(request.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                .setTargetType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType()))
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                .setTargetId(request.getId()))
                .setAgentSessionContext(agentContext)
                .setAppScan(request.getAppScan())
                .setTargetType(ResourceConstants.TYPE.BACKUP_OBJECT))
                .setOriginalDriveUuids(request.getOriginalDriveUuids());

        // With no agent context supplied, a fresh one with its own random id is created and linked
        // both ways, so the code below can always reach it through
        // context.getAgentSessionContext().
        if (agentContext == null) {
            agentContext = new AgentSessionContext(UUID.randomUUID().toString());
            agentContext.setVirtualMountSessionContext(context);
            context.setAgentSessionContext(agentContext);
        }
        agentContext.setVirtualMountSessionContext(context);
        agentContext.setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, request.getAppType()));

        final int timeout = 10;
        alerter.l7info(
                "services.rts.creating.session",
                    sessionUuid, timeout, request.toString());

        // Must run before the next line, which copies the encryption info that this call places on
        // the session context onto the agent context.
        setupSavepointInfo(request.getSpId(), request.getSpEncryptionPasswordId(), context);
        context.getAgentSessionContext().setBackupEncryptionInfo(context.getBackupEncryptionInfo());

        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        // Registering the operation under its id is what lets the id returned in OpenResponse
        // locate the progress and found counts that the listeners write.
        context.getOperations().put(operation.getId(), operation);

        final BasicAccountInfo accountInfo = BasicAccountInfo.create();
        // The context is kept under the session UUID for the given timeout unless shouldProlong
        // returns true, and the removal of the entry triggers closeSession.
        ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, context, timeout,
                new EphemeralCallback() {
                    @Override
                    public boolean shouldProlong(final Object object) {
                        // Reads both in-progress flags while holding the context's lock object.
                        synchronized (context.getLOCK()) {
                            return context.getAgentSessionContext().isRecoveryInProgress() ||
                                    context.isOpeningInProgress();
                        }
                    }
                    @Override
                    public void onAfterRemove(final Object object) {
                        closeSession((VirtualMountSessionContext) object);
                    }
                }
        );

        // The queued task runs with the account info created above on the calling thread. Failures
        // inside it are only logged, and the response below is returned without waiting for the
        // open.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.rts.virtualmount.open.task"),
                    accountInfo, factory -> {
                        try {
                            // Maps the listener's total to the operation's found count and
                            // completed to its progress; for example, 40 of 100 items gives
                            // progress 40 and found 100.
                            ItemProgressListener progressListener = (total, completed) -> {
                                operation.setProgress(completed).setFound(total);
                            };

                            virtualMountSessionService.openVirtualMountSession(context.getAgentSessionContext(),
                                    operation, progressListener);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    });
        } else {
            try {
                ItemProgressListener progressListener = (total, completed) -> {
                    operation.setProgress(completed).setFound(total);
                };

                // Setting this flag keeps shouldProlong true, so the ephemeral entry is not
                // expired and closed partway through the open. The finally block clears the flag
                // on success or failure.
                context.setOpeningInProgress(true);
                virtualMountSessionService.openVirtualMountSession(context.getAgentSessionContext(), operation,
                        progressListener);
            } catch (Throwable t) {
                throw new RtsItemRecoveryServiceException(t);
            } finally {
                context.setOpeningInProgress(false);
            }
        }

        // Sent in both modes, so in async mode the event is raised before the queued open has
        // completed.
        alerter.eventInfo(EventConstants.SOURCE.RTS, new VirtualMountSessionOpenedEvent(request.getUserSessionId(),
                sessionUuid));

        return new OpenResponse(sessionUuid, operation.getId());
    }

    /**
     * Called from the ephemeral removal callback. Errors are logged rather than propagated to the
     * caller.
     */
    private void closeSession(final VirtualMountSessionContext context) {
        try {
            virtualMountSessionService.closeVirtualMountSession(context.getAgentSessionContext());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
