package com.company.product.services.job.management.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryCheckConditionActionDetails {

    public enum ACTION_TYPE {
        
    }

}
