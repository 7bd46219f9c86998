/*
 * Chart result holding two nullable Long values, with Lombok getters and chaining setters.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class HorizontalBarChartResponse {
    private Long value;
    private Long value1;
}
