/*
 * Closes a disk-mount session and frees its ephemeral state, either from an explicit context
 * carried in a CloseContextRequest or by looking the session up by its id. Both entry points go
 * through runCloseRequest, which either queues the close as a task that reports through the
 * request's success and failure callbacks or runs it inline. doCloseSession refuses a non-forced
 * close while recovery is in progress, closes under the context's lock and emits
 * DiskMountSessionClosedEvent; doClose reclaims the stored context only after a completed close.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.AbstractCloseRequest;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.DiskMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskMountSessionCloseOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private DiskMountSessionService diskMountSessionService;

    public void run(final CloseContextRequest request) throws RtsItemRecoveryServiceException {
        try {
            // The cast expects the explicit context to be a disk-mount context, as in the forced,
            // synchronous requests that DiskMountRecoveryOperation builds.
            runCloseRequest((DiskMountSessionContext)request.getExplicitContext(), request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    public void closeSession(final CloseRequest request) throws RtsItemRecoveryException {
        try {
            DiskMountSessionContext context = (DiskMountSessionContext)ephemeralDataService.get(
                    "ITEM_RECOVERY_SERVICE", request.getSessionUuid()
                           );

            // An unknown or already reclaimed session id is only logged, so closing the same
            // session twice raises no error.
            if (context == null) {
                alerter.l7info("services.rts.error.no.session.state", request.getSessionUuid());
            } else {
                runCloseRequest(context, request);
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    private void runCloseRequest(final DiskMountSessionContext context, final AbstractCloseRequest request) {
        // An async close returns to the caller at once and reports through request.success or
        // request.failure; a synchronous close throws to the caller and never calls success.
        if (request.isAsync()) {
            BasicAccountInfo accountInfo = (request.getAccountInfo() == null) ? BasicAccountInfo.create() : request.getAccountInfo();
            taskExecutorService.queue(
                Lang.get("services.rts.close.task"),
                accountInfo,
                new TaskClosure(){
                    @Override
                    public void execute(BeanFactory factory) {
                        try {
                            doClose(context, request);
                            request.success();
                        } catch (Throwable t) {
                            request.failure(t);
                        }
                    }
                }
            );
        } else {
            doClose(context, request);
        }
    }

    private void doClose(DiskMountSessionContext context, AbstractCloseRequest request) {
        String sessionUuid = context.getUuid();

        // When the close was skipped because recovery is in progress, the context stays stored so
        // that a later forced close can still find it.
        if (doCloseSession(context, request.isForce())) {
            ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", sessionUuid);
        }
    }

    private boolean doCloseSession(DiskMountSessionContext context, boolean force) {
        if (!force && context.isRecoveryInProgress()) {
            return false;
        }

        try {
            // Holding the context lock makes this close wait for any other code synchronized on
            // the same lock.
            synchronized (context.getLOCK()) {
                diskMountSessionService.closeSession(context);
            }
            } catch (Throwable t) {
                alerter.error(t);
                // Rethrown so that doClose does not reclaim the context and no closed event is
                // sent.
                throw new RuntimeException(t);
            }

            alerter.eventInfo(
                EventConstants.SOURCE.RTS,
                new DiskMountSessionClosedEvent(
                    context.getUserSessionId(),
                    context.getUuid()
                )
            );

            return true;
        }
}
