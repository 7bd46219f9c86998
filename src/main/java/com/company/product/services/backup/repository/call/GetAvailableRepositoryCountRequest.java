package com.company.product.services.backup.repository.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to count the repositories that are ready for use.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetAvailableRepositoryCountRequest {

    /**
     * Which repositories assigned from a master tenant are counted.
     */
    public enum FENCING_FILTER {
        NONE,
        SKIP_ASSIGNED,
        INCLUDE_ASSIGNED_ONLY
    }

    private boolean skipFederatedRepositoryMembers;
    private FENCING_FILTER fencingFilter = FENCING_FILTER.NONE;
}
