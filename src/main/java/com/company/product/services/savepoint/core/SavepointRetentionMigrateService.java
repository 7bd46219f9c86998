package com.company.product.services.savepoint.core;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointRetentionMigrateService {

    public enum BucketUnit {
        
    }

}
