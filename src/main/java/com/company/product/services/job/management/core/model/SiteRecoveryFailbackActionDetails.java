package com.company.product.services.job.management.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetails {

    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION
    }

    private Object powerSourceVmsOff;
}
