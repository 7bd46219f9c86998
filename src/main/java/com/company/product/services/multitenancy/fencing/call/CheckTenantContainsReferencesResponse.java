package com.company.product.services.multitenancy.fencing.call;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * The inventory items of a tenant that are still referenced, and where they are referenced.
 */
@Getter
public class CheckTenantContainsReferencesResponse {
    private final List<String> referencedVids;
    private final List<String> locations;

    public CheckTenantContainsReferencesResponse(List<String> referencedVids, List<String> locations) {
        this.referencedVids = referencedVids;
        this.locations = locations;
    }

    public static CheckTenantContainsReferencesResponse empty() {
        return new CheckTenantContainsReferencesResponse(Collections.emptyList(), Collections.emptyList());
    }
}
