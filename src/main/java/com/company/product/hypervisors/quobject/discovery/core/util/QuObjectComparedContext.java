package com.company.product.hypervisors.quobject.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * DTO, that contains three {@link QuObjectDiscoveryContext}, that were compared
 */
@Setter
@Getter
@Accessors(chain = true)
public class QuObjectComparedContext {
    /**
     * Context that contains objects that need to be inserted
     */
    private QuObjectDiscoveryContext insertContext;
    /**
     * Context that contains objects that need to be updated
     */
    private QuObjectDiscoveryContext updateContext;
    /**
     * Context that contains objects that need to be deleted
     */
    private QuObjectDiscoveryContext deleteContext;
}
