package com.company.product.hypervisors.hyperv.discovery.core.parse;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the host or cluster behind a discovery item is already in the inventory: under this
 * item (MATCH_FOUND), under another one (DUPLICATE_FOUND, which existingDi names) or not at all.
 */
@Getter
@AllArgsConstructor
public class UniquenessAssessmentResult {

    public enum RESULT {
        NOTHING_FOUND,
        MATCH_FOUND,
        DUPLICATE_FOUND
    }

    private final RESULT result;
    private final HypervDiscoveryItem existingDi;
}
