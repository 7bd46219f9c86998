package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Forwards items of a file level recovery session by email.
 */
@Component
public class FlrForwardOperation extends AbstractForwardOperation<FlrSessionContext, FlrSession, DownloadRequest> {

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }
}
