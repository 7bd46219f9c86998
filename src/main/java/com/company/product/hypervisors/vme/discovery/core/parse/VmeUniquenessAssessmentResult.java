package com.company.product.hypervisors.vme.discovery.core.parse;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;

/**
 * VME specific uniqueness detection outcome.
 */
public class VmeUniquenessAssessmentResult {

    /** DESCRIPTION OF THE RESULT */
    public enum RESULT {

        /** No known cloud matches the zones visible to the current user */
        NOTHING_FOUND,

        /** A matching cloud belongs to the assessed discovery item */
        MATCH_FOUND,

        /** A matching cloud belongs to another discovery item */
        DUPLICATE_FOUND
    }

    /**
     * Outcome of the assessment; never null when built by VmeUniquenessDetector.
     */
    private final RESULT result;
    /**
     * VmeUniquenessDetector fills this only with DUPLICATE_FOUND, where it holds the other owning
     * item; it is null for the other results.
     */
    private final VmeDiscoveryItem existingItem;

    public VmeUniquenessAssessmentResult(RESULT result, VmeDiscoveryItem existingItem) {
        this.result = result;
        this.existingItem = existingItem;
    }

    /** Returns {@link VmeUniquenessAssessmentResult#result} */
    public RESULT getResult() {
        return result;
    }

    /** Returns existing VME discovery item */
    public VmeDiscoveryItem getExistingItem() {
        return existingItem;
    }

}
