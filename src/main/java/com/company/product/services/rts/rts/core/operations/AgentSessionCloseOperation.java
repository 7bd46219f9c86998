package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.AbstractCloseRequest;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.AgentSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.session.AgentSessionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes recovery agent sessions: the operations running in the session are stopped, the agent
 * is uninstalled and its snapshot removed, the session leaves the store, and its closing is
 * reported.
 */
@Component
public class AgentSessionCloseOperation extends AbstractItemRecoveryOperation<AgentSessionContext, FlrSession> {

    @Autowired
    private AgentSessionService agentSessionService;

    @Autowired
    private ExchangeService exchangeService;

    /**
     * Closes the session the request holds (a CloseContextRequest) or names by uuid. A session
     * that is gone counts as closed.
     */
    public void run(AbstractCloseRequest request) throws RtsItemRecoveryServiceException {
        final AgentSessionContext context = request instanceof CloseContextRequest
                ? (AgentSessionContext) ((CloseContextRequest<?>) request).getExplicitContext()
                : ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
        if (context == null) {
            alerter.l7info("services.rts.error.no.session.state", request.getSessionUuid());
            return;
        }
        if (!request.isAsync()) {
            try {
                doClose(context, request.isForce());
            } catch (Throwable t) {
                throw new RtsItemRecoveryServiceException(t);
            }
            return;
        }
        BasicAccountInfo accountInfo = request.getAccountInfo() == null ? BasicAccountInfo.create() : request.getAccountInfo();
        taskExecutorService.queue(Lang.get("services.rts.agent.close.task"), accountInfo, factory -> {
            try {
                doClose(context, request.isForce());
                request.success();
            } catch (Throwable t) {
                request.failure(t);
            }
        });
    }

    /**
     * Without force, a session with a recovery script running stays open until it ends.
     */
    private void doClose(AgentSessionContext context, boolean force) {
        synchronized (context.getLOCK()) {
            if (!force && context.isRunningScript()) {
                context.setClosePending(true);
                alerter.l7info("services.rts.session.close.pending", context.getUuid());
                return;
            }
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            for (ItemRecoveryOperation operation : context.getOperations().values()) {
                if (operation.getRequest() != null) {
                    operation.getRequest().setStop(true);
                }
            }
        }
        // A recovery database mounted on the Exchange server for the session goes before the agent.
        if (context.getApplicationType() == FlrConstants.APP_TYPE.EXCHANGE && context.isWindows()) {
            try {
                exchangeService.removeRecoveryDatabase(context);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        agentSessionService.closeAgentSession(context);
        ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", context.getUuid());
        alerter.eventInfo(EventConstants.SOURCE.RTS, new AgentSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
    }
}
