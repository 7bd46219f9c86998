package com.company.product.services.backup.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * How many of the given backup objects are virtual machines and how many are templates.
 */
@Data
@Accessors(chain = true)
public class CountVmTypesResponse {
    private int vmCount;
    private int vmTemplateCount;

    public CountVmTypesResponse(int vmCount, int vmTemplateCount) {
        this.vmCount = vmCount;
        this.vmTemplateCount = vmTemplateCount;
    }
}
