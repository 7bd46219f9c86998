package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PolicyRuleDto {

    public enum LOCATION_TYPE {
    }

    public enum POWER_STATE {
    }

    public enum SEARCH_CONDITION {
    }

    public enum SEARCH_SIZE_TYPE {
    }

    public enum SEARCH_TYPE {
    }
}
