package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes virtual mount sessions: the mount is released through the agent session, the session
 * leaves the store, and its closing is reported.
 */
@Component
public class VirtualMountSessionCloseOperation extends AbstractItemRecoveryOperation<VirtualMountSessionContext, FlrSession> {

    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    /**
     * A session that is gone counts as closed. Without force, a session whose agent session runs a
     * recovery stays open.
     */
    public void closeVirtualMountSession(final CloseRequest request) throws RtsItemRecoveryServiceException {
        final VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
        if (context == null) {
            alerter.l7info("services.rts.error.no.session.state", request.getSessionUuid());
            return;
        }
        if (!request.isForce() && context.getAgentSessionContext() != null
                && context.getAgentSessionContext().isRecoveryInProgress()) {
            return;
        }
        try {
            synchronized (context.getLOCK()) {
                if (context.getAgentSessionContext() != null) {
                    virtualMountSessionService.closeVirtualMountSession(context.getAgentSessionContext());
                }
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
        // Reclaimed only after a successful close, so that the store's removal callback does not
        // close the session a second time.
        ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", context.getUuid());
        alerter.eventInfo(EventConstants.SOURCE.RTS,
                new VirtualMountSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
    }
}
