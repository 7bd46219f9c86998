package com.company.product.services.licensing.utils;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers of the licensing services.
 */
public final class LicensingUtils {

    private LicensingUtils() {
    }

    /**
     * The licensing ids (UUIDs) of the licensed units, each once; empty for null.
     */
    public static Set<String> collectLidSet(Set<LicensedUnitIdentifier> identifiers) {
        Set<String> lids = new LinkedHashSet<String>();
        if (identifiers != null) {
            for (LicensedUnitIdentifier identifier : identifiers) {
                lids.add(identifier.toUuid());
            }
        }
        return lids;
    }
}
