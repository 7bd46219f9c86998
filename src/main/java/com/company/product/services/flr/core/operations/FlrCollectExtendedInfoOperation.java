package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Collects, in the background, the details of an application item (an email, a contact, a record)
 * through the OLR session open on the database the item belongs to. The details come back as the
 * result of the operation.
 */
@Component
public class FlrCollectExtendedInfoOperation extends AbstractItemRecoveryOperation<FlrSessionContext, FlrSession> {

    /**
     * Starts the collection and returns the id of its operation. Fails at once when no active OLR
     * session holds the path.
     */
    public String run(final String uuid, final String path) throws ItemRecoveryServiceException {
        final FlrSessionContext sessionContext = retrieveContext(uuid);
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        final OlrSessionInfo olrSessionInfo;
        final OlrCollectExtendedInfoRequest request;
        synchronized (sessionContext.getLOCK()) {
            assertActive(sessionContext);
            olrSessionInfo = sessionContext.isOlrSupport() ? sessionContext.getOlrSessionIgnoreRootPath(path) : null;
            if (olrSessionInfo == null || olrSessionInfo.getSession() == null
                    || !OlrSessionInfo.STATE.ACTIVE.equals(olrSessionInfo.getState())) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session"));
            }
            // the plugin takes the path relative to the root of the OLR session
            final String relativePath = OlrUtils.olrAbsoluteToRelative(olrSessionInfo.getPath(), Collections.singletonList(path))[0];
            request = new OlrCollectExtendedInfoRequest().setPath(relativePath);
            operation.setRequest(request);
            sessionContext.getOperations().put(operation.getId(), operation);
        }
        taskExecutorService.queue(Lang.get("services.flr.extended.info.task"), BasicAccountInfo.create(), factory -> {
            try {
                synchronized (sessionContext.getLOCK()) {
                    operation.setStarted();
                }
                final OlrCollectExtendedInfoResult result = olrSessionInfo.getSession().collectExtendedInfo(request);
                assertHasResult(result);
                synchronized (sessionContext.getLOCK()) {
                    operation.setResult(result).setSucceeded();
                }
            } catch (Throwable t) {
                reportOperationFailure(operation, sessionContext, Utils.getDescription(t));
            }
        });
        return operation.getId();
    }
}
