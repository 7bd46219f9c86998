package com.company.product.api.services.datasecurity.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How many alert templates there are, and how many of them are enabled.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplateSummaryDto {

    private int total;
    private int enabled;
    private int disabled;
}
