package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.events.CommonRecoveryFailedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Recovers files of a mounted backup through the recovery agent of a session, to their original
 * location or to a custom one. The recovery runs as a task; the returned operation tells how it
 * ends, and the agent session stays open with it until the caller closes the session.
 */
@Component
public class FileRecoveryOperation extends AbstractItemRecoveryOperation<AgentSessionContext, FlrSession> {

    /**
     * The file recovery request, as the operation of the session holds it.
     */
    public static class FileRecoveryOperationRequest extends Request {
        private final FileRecoveryRequest recoveryRequest;

        public FileRecoveryOperationRequest(FileRecoveryRequest recoveryRequest) {
            this.recoveryRequest = recoveryRequest;
        }

        public FileRecoveryRequest getRecoveryRequest() {
            return recoveryRequest;
        }
    }

    @Autowired
    private ObjectFactory<FileRecoveryService> fileRecoveryServiceFactory;

    public String run(final FileRecoveryRequest recoveryRequest) throws RtsItemRecoveryServiceException {
        try {
            final AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", recoveryRequest.getSessionUuid());
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", recoveryRequest.getSessionUuid()));
            }
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            final FileRecoveryService fileRecoveryService = fileRecoveryServiceFactory.getObject();
            final FileRecoveryOperationRequest request = new FileRecoveryOperationRequest(recoveryRequest);
            request.setStopCallback(() -> {
                // the agent is told to stop only while the recovery runs
                if (context.isRecoveryInProgress()) {
                    try {
                        fileRecoveryService.sendStopSignal(context);
                    } catch (final Throwable t) {
                        alerter.error(t);
                    }
                }
            });
            operation.setRequest(request);
            context.getOperations().put(operation.getId(), operation);
            try {
                taskExecutorService.queue(Lang.get("services.rts.file.recovery.task"), BasicAccountInfo.create(), factory -> {
                    try {
                        doRecover(context, operation, fileRecoveryService, recoveryRequest);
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
                           final FileRecoveryService fileRecoveryService, final FileRecoveryRequest recoveryRequest) {
        String reason = null;
        try {
            operation.setStarted();
            final RecoveryResponse response = fileRecoveryService.recover(context, recoveryRequest);
            alerter.l7info("services.rts.file.recovery.response", response);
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
}
