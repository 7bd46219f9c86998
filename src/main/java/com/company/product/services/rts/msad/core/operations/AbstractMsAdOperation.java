package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.MsAdRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

/**
 * Base of the Microsoft Active Directory operations, which work in a recovery agent session.
 */
public abstract class AbstractMsAdOperation extends AbstractItemRecoveryOperation<AgentSessionContext, FlrSession> {

    /**
     * The open agent session with the uuid.
     *
     * @throws MsAdRecoveryServiceException when no such session is open
     */
    protected AgentSessionContext getSessionContext(final String sessionUuid) throws MsAdRecoveryServiceException {
        final AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        if (context == null) {
            throw new MsAdRecoveryServiceException(Lang.get("services.rts.error.no.session.state", sessionUuid));
        }
        return context;
    }
}
