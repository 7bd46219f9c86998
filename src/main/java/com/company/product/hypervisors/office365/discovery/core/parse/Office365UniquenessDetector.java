package com.company.product.hypervisors.office365.discovery.core.parse;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether a discovery item points at a tenant that no other item manages, and whether an
 * existing item still points at the tenant of its last successful refresh.
 */
@Component
public class Office365UniquenessDetector {

    @Autowired
    private GenericResolver gr;

    public UniquenessAssessmentResult isAccountUnique(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            for (Office365DiscoveryItem other : gr.getAll(Office365DiscoveryItem.class)) {
                if (!Objects.equals(other.getId(), di.getId()) && other.getTenantId() != null
                        && other.getTenantId().equalsIgnoreCase(di.getTenantId())) {
                    return new UniquenessAssessmentResult(UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND, other);
                }
            }
            // An item that was never refreshed successfully has no earlier account to differ from.
            if (di.getTenantIdPrevious() == null || di.getTenantIdPrevious().equalsIgnoreCase(di.getTenantId())) {
                return new UniquenessAssessmentResult(UniquenessAssessmentResult.RESULT.MATCH_FOUND, null);
            }
            return new UniquenessAssessmentResult(UniquenessAssessmentResult.RESULT.NOTHING_FOUND, null);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
