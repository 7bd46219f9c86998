package com.company.product.services.flr.core.model;

import com.company.product.api.services.credential.dto.CredentialDto;

/**
 * The context of a file level recovery session.
 */
public class FlrSessionContext extends AbstractFlrSessionContext<FlrSessionContext> {

    private volatile CredentialDto cifsCredentials;
    /**
     * Whether an export or download is running in the session; only one runs at a time.
     */
    private volatile boolean runningOperation;

    public FlrSessionContext(String uuid) {
        this.uuid = uuid;
    }

    @Override
    protected FlrSessionContext me() {
        return this;
    }

    public CredentialDto getCifsCredentials() {
        return cifsCredentials;
    }

    public FlrSessionContext setCifsCredentials(CredentialDto cifsCredentials) {
        this.cifsCredentials = cifsCredentials;
        return this;
    }

    public boolean isRunningOperation() {
        return runningOperation;
    }

    public FlrSessionContext setRunningOperation(boolean runningOperation) {
        this.runningOperation = runningOperation;
        return this;
    }
}
