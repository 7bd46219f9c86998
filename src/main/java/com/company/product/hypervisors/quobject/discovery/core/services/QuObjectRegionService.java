/*
 * Reads the QuObject regions that belong to a discovery item. It can return all of them under the
 * NAME_ASC_CI restriction, or only the one matching a given uuid. Both lookups wrap any failure in
 * QuObjectRegionServiceException.
 */
package com.company.product.hypervisors.quobject.discovery.core.services;

import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectRegionServiceException;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QuObjectRegionService {
    @Autowired
    private GenericResolver gr;

    public List<QuObjectRegion> get(QuObjectDiscoveryItem di) throws QuObjectRegionServiceException {
        try {
            return gr.getMultipleByAttribute(
                    QuObjectRegion.class,
                    Restriction.NAME_ASC_CI,
                    "discoveryItem",
                    di);
        } catch (Throwable t) {
            throw new QuObjectRegionServiceException(t);
        }
    }

    /**
     * Matches the discovery item and the uuid together, so a region with that uuid under another
     * item is not returned. No ordering restriction is passed for this single-result lookup.
     */
    public QuObjectRegion get(QuObjectDiscoveryItem di, String regionId) throws QuObjectRegionServiceException {
        try {
            return gr.getSingleByAttribute(
                    QuObjectRegion.class,
                    null,
                    "discoveryItem",
                    di,
                    "uuid",
                    regionId);
        } catch (Throwable t) {
            throw new QuObjectRegionServiceException(t);
        }
    }
}
