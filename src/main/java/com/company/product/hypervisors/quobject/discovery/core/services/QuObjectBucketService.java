/*
 * Spring service that lists buckets through the generic resolver, either for all regions of a
 * discovery item or for one region, both using the NAME_ASC_CI restriction. Any Throwable, errors
 * included, is wrapped in QuObjectBucketServiceException.
 */
package com.company.product.hypervisors.quobject.discovery.core.services;

import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectBucketServiceException;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QuObjectBucketService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private QuObjectRegionService quObjectRegionService;

    public List<QuObjectBucket> getByDiscoveryItem(QuObjectDiscoveryItem di) throws QuObjectBucketServiceException {
        try {
            // The item's regions come from the region service first, so buckets can be matched
            // against the whole region list through the "region" attribute at once.
            List<QuObjectRegion> regions = quObjectRegionService.get(di);
            return this.gr.getMultipleByAttribute(QuObjectBucket.class, Restriction.NAME_ASC_CI, "region", regions);
        } catch (Throwable t) {
            throw new QuObjectBucketServiceException(t);
        }
    }

    public List<QuObjectBucket> getByRegion(QuObjectRegion region) throws QuObjectBucketServiceException {
        try {
            // The reattached instance replaces the argument and is the value the attribute match
            // uses.
            region = this.gr.reattach(region);
            return this.gr.getMultipleByAttribute(QuObjectBucket.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new QuObjectBucketServiceException(t);
        }
    }
}
