package com.company.product.services.rts.mssql.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.events.CommonRecoveryFailedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Recovers tables of a Microsoft SQL Server database of a mounted backup through the recovery
 * agent of a session, to the original database or to a custom one. The recovery runs as a task;
 * the returned operation tells how it ends. Once it is over, the database the session attached is
 * detached and the agent session is closed.
 */
@Component
public class SqlRecoveryOperation extends AbstractItemRecoveryOperation<AgentSessionContext, FlrSession> {

    /**
     * The SQL recovery request, as the operation of the session holds it.
     */
    public static class SqlRecoveryOperationRequest extends Request {
        private final SqlRecoveryRequest recoveryRequest;

        public SqlRecoveryOperationRequest(SqlRecoveryRequest recoveryRequest) {
            this.recoveryRequest = recoveryRequest;
        }

        public SqlRecoveryRequest getRecoveryRequest() {
            return recoveryRequest;
        }
    }

    @Autowired
    private SqlRecoveryService sqlRecoveryService;

    @Autowired
    private AgentSessionCloseOperation sessionCloseOperation;

    public String run(final SqlRecoveryRequest recoveryRequest) throws RtsItemRecoveryServiceException {
        try {
            final AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", recoveryRequest.getSessionUuid());
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", recoveryRequest.getSessionUuid()));
            }
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            final SqlRecoveryOperationRequest request = new SqlRecoveryOperationRequest(recoveryRequest);
            operation.setRequest(request);
            context.getOperations().put(operation.getId(), operation);
            try {
                taskExecutorService.queue("SQL item recovery", BasicAccountInfo.create(), factory -> {
                    try {
                        doRecover(context, operation, request);
                    } catch (final Throwable t) {
                        alerter.error(t);
                    }
                });
            } catch (final Throwable t) {
                context.getOperations().remove(operation.getId());
                throw t;
            }
            return operation.getId();
        } catch (final Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    private void doRecover(final AgentSessionContext context, final ItemRecoveryOperation operation,
                           final SqlRecoveryOperationRequest request) {
        final SqlRecoveryRequest recoveryRequest = request.getRecoveryRequest();
        String reason = null;
        try {
            operation.setStarted();
            // The tables are copied one by one; a stop request ends the run before the next one.
            final RecoveryResponse response = sqlRecoveryService.recover(context, recoveryRequest, request::isStop);
            alerter.info("SQL recovery of session {} ended: {}", context.getUuid(), response);
            if (response.isFailed()) {
                reason = response.getReason();
                operation.setFailed().setReason(reason);
            } else {
                operation.setSucceeded();
            }
        } catch (final Throwable t) {
            alerter.error(t);
            reason = Utils.getDescription(t);
            operation.setFailed().setReason(reason);
        } finally {
            try {
                sqlRecoveryService.detachDatabase(context, recoveryRequest.getDatabasePath());
            } catch (final Throwable t) {
                alerter.error(t);
            }
            close(context);
            if (operation.isFailed()) {
                try {
                    alerter.eventError(EventConstants.SOURCE.RTS,
                            new CommonRecoveryFailedEvent(context.getUuid(), operation.getId(), reason, null));
                } catch (final Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    private void close(final AgentSessionContext context) {
        final CloseContextRequest<AgentSessionContext> closeRequest = new CloseContextRequest<>();
        closeRequest.setExplicitContext(context).setAccountInfo(BasicAccountInfo.create()).setForce(true);
        closeRequest.setAsync(false);
        try {
            sessionCloseOperation.run(closeRequest);
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }
}
