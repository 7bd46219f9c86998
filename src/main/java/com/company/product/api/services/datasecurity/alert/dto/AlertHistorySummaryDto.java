package com.company.product.api.services.datasecurity.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How many alerts were raised and not dismissed, in all and by severity.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AlertHistorySummaryDto {

    private int total;
    private int info;
    private int warning;
    private int error;
}
