package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackblazeBucketService {

    @Autowired
    private GenericResolver gr;

    /**
     * The buckets of the account, in Restriction.NAME_ASC_CI order.
     */
    public List<BackblazeBucket> getByDiscoveryItem(BackblazeDiscoveryItem di) {
        return gr.getMultipleByAttribute(BackblazeBucket.class, Restriction.NAME_ASC_CI, BackblazeBucket.COLUMN_DISCOVERY_ITEM, di);
    }
}
