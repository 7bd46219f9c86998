package com.company.product.hypervisors.office365.discovery.core.parse;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

import lombok.Getter;

/**
 * Whether the account of a discovery item is the one it had, a new one, or one that another item
 * already manages (which is then carried).
 */
@Getter
public class UniquenessAssessmentResult {

    public enum RESULT {
        /** The item still points at the account it was refreshed with. */
        MATCH_FOUND,
        /** No item knows the account yet. */
        NOTHING_FOUND,
        /** Another item already manages the account. */
        DUPLICATE_FOUND
    }

    private final RESULT result;

    private final Office365DiscoveryItem existingDi;

    public UniquenessAssessmentResult(RESULT result, Office365DiscoveryItem existingDi) {
        this.result = result;
        this.existingDi = existingDi;
    }
}
