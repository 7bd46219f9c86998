/*
 * Lombok generates the getters and the setters; chain = true makes each setter return this.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class CollectHorizontalBarChartDataRequest {
    private CommonConstants.HvType hvType;
    private Integer itemType;
}
