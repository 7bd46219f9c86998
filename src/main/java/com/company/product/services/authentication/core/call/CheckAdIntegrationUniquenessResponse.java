/*
 * Reports whether an AD integration is unique, and separately whether its admin groups clash.
 */
package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckAdIntegrationUniquenessResponse {
    private boolean unique;
    private boolean adminGroupsNotUnique;
}
