package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stored S3 buckets.
 */
@Service
public class AmazonS3Service {

    @Autowired
    private GenericResolver gr;

    public List<Bucket> getByRegion(Region region) throws AmazonS3BucketServiceException {
        try {
            return gr.getMultipleByAttribute(Bucket.class, null, "region", region);
        } catch (Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }

    /**
     * The buckets in every region of the account.
     */
    public List<Bucket> getByDiscoveryItem(AwsDiscoveryItem di) throws AmazonS3BucketServiceException {
        try {
            List<Region> regions = gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di);
            return gr.getMultipleByAttribute(Bucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }
}
