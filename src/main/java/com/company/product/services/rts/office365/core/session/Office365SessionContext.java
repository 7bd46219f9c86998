package com.company.product.services.rts.office365.core.session;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * The context of a Microsoft 365 item recovery session.
 */
public class Office365SessionContext extends AbstractSessionContext<Office365SessionContext, OlrSession> {

    @Override
    protected Office365SessionContext me() {
        return this;
    }
}
