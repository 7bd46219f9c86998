package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.AbstractCloseRequest;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.events.FlrSessionClosedEvent;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionCloseService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * Closes file level recovery sessions: the plugin session and its OLR sessions are closed, the
 * resources of the session released, and the session removed from the store.
 */
@Component
public class FlrSessionCloseOperation extends AbstractSessionCloseOperation<FlrSessionContext, FlrSession> {

    /**
     * The close logic shared with the other recovery sessions; its own dependencies are injected
     * once this operation is built.
     */
    private final CommonSessionCloseService<FlrSessionContext, FlrSession> flrSessionCloseService = new CommonSessionCloseService<>();

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    @PostConstruct
    void initCloseService() {
        beanFactory.autowireBean(flrSessionCloseService);
    }

    /**
     * Closes the session found by the request's uuid; a session that is gone counts as closed.
     */
    public void run(CloseRequest request) throws ItemRecoveryServiceException {
        FlrSessionContext context = (FlrSessionContext) ephemeralDataService.get(FlrConstants.SOURCE_ITEM_RECOVERY_SERVICE,
                request.getSessionUuid());
        if (context == null) {
            alerter.l7info("services.flr.error.no.session.state", request.getSessionUuid());
            return;
        }
        runCloseRequest(context, request);
    }

    /**
     * Closes the session held by the request.
     */
    public void run(CloseContextRequest<FlrSessionContext> request) throws ItemRecoveryServiceException {
        runCloseRequest(request.getExplicitContext(), request);
    }

    private void runCloseRequest(FlrSessionContext context, AbstractCloseRequest request) throws ItemRecoveryServiceException {
        if (!request.isAsync()) {
            try {
                doClose(context, request.isForce());
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
            return;
        }
        BasicAccountInfo accountInfo = request.getAccountInfo() == null ? BasicAccountInfo.create() : request.getAccountInfo();
        taskExecutorService.queue(Lang.get("services.flr.close.task"), accountInfo, factory -> {
            try {
                doClose(context, request.isForce());
                request.success();
            } catch (Throwable t) {
                request.failure(t);
            }
        });
    }

    /**
     * Without force, a session with a running download, export or forward stays open.
     */
    private void doClose(FlrSessionContext context, boolean force) {
        synchronized (context.getLOCK()) {
            if (!force && context.isRunningOperation()) {
                context.setClosePending(true);
                alerter.l7info("services.flr.session.close.pending", context.getUuid());
                return;
            }
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            for (ItemRecoveryOperation operation : context.getOperations().values()) {
                if (operation.getRequest() != null) {
                    operation.getRequest().setStop(true);
                }
            }
        }
        flrSessionCloseService.closeSession(context);
        ephemeralDataService.reclaim(FlrConstants.SOURCE_ITEM_RECOVERY_SERVICE, context.getUuid());
        alerter.eventInfo(EventConstants.SOURCE.FLR, new FlrSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
    }
}
