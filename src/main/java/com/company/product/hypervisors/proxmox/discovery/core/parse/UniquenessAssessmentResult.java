package com.company.product.hypervisors.proxmox.discovery.core.parse;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a host or cluster is already known: not at all, as the item itself, or as another item
 * (existingDi).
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
    private final ProxmoxDiscoveryItem existingDi;
}
