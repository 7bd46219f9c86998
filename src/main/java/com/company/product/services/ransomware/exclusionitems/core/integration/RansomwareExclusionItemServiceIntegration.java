/*
 * Contract for a source-specific integration used by the exclusion service. It returns a parent's
 * child VIDs mapped to names minus those already excluded, it can declare the parent source types
 * it handles, and it resolves a VID to a discovery item VID.
 */
package com.company.product.services.ransomware.exclusionitems.core.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ransomware.exclusionitems.RansomwareExclusionItemServiceException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface RansomwareExclusionItemServiceIntegration {

    Map<String, String> collectChildInfo(final Identifiable parent,
            final List<String> excludedVidList)
            throws RansomwareExclusionItemServiceException;

    /**
     * Without an override this returns an empty list, so the implementation names no parent source
     * types.
     */
    default List<String> getParentSourceType() {
        return Collections.emptyList();
    }

    String getDiscoveryItemVid(String vid) throws RansomwareExclusionItemServiceException;
}
