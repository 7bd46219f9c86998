package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A discovery of a repository (attach, detach or refresh of a federated or single repository), registered so that a user can follow and stop it.
 */
public class DiscoveryOperation extends Operation {

    public DiscoveryOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
