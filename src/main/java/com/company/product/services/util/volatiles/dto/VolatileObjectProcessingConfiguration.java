package com.company.product.services.util.volatiles.dto;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How obsolete objects are removed: the processing type, and for the alternative type how often
 * and how far apart removal is retried (minutes, growing by the factor each time). With
 * stopOnFirstFailure a run ends at the first failed removal.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VolatileObjectProcessingConfiguration {

    /**
     * The default processing, going on after failures.
     */
    public static final VolatileObjectProcessingConfiguration EMPTY =
        new VolatileObjectProcessingConfiguration(CommonConstants.VO_PROCESSING_TYPE.DEFAULT, false);

    private final CommonConstants.VO_PROCESSING_TYPE processingType;
    private final boolean stopOnFirstFailure;
    private int retryCount;
    private int retryInterval;
    private int retryIntervalFactor;

    public VolatileObjectProcessingConfiguration(CommonConstants.VO_PROCESSING_TYPE processingType, boolean stopOnFirstFailure) {
        this.processingType = processingType;
        this.stopOnFirstFailure = stopOnFirstFailure;
    }
}
