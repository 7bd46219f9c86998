package com.company.product.services.home.pql.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Records that the popup of the button has opened by itself once.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveProductQualifiedLeadButtonRequest {
    private String uuid;
}
