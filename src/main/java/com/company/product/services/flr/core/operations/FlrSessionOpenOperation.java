package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens file level recovery sessions.
 */
@Component
public class FlrSessionOpenOperation extends AbstractSessionOpenOperation<FlrSessionContext, FlrSession> {

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    public void setFlrSessionOpenService(SessionOpenService<FlrSessionContext, FlrSession> flrSessionOpenService) {
        setSessionOpenService(flrSessionOpenService);
    }

    @Override
    protected FlrSessionContext newSessionOpenContext() {
        return new FlrSessionContext(null);
    }

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }
}
