package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.hypervisors.aws.discovery.core.model.Region;

/**
 * Exception thrown when a region is still in use.
 */
public class AwsRegionInUseException extends Exception {

    private final Region region;

    /**
     * There is no message; callers read the region through getRegion().
     */
    public AwsRegionInUseException(Region region) {
        this.region = region;
    }

    public Region getRegion() {
        return region;
    }
}
