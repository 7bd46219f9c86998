package com.company.product.services.backup.repository.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to list the repositories that are ready for use.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetAvailableRepositoriesRequest {

    /**
     * Every repository except the members of federated repositories.
     */
    public static final GetAvailableRepositoriesRequest SKIP_FEDERATED = new GetAvailableRepositoriesRequest()
            .setSkipFederatedRepositoryMembers(true);

    private boolean skipFederatedRepositoryMembers;
    private GetAvailableRepositoryCountRequest.FENCING_FILTER fencingFilter = GetAvailableRepositoryCountRequest.FENCING_FILTER.NONE;
}
