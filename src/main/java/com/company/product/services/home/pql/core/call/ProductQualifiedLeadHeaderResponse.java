package com.company.product.services.home.pql.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The toolbar of a product qualified lead campaign.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductQualifiedLeadHeaderResponse {
    private String toolbarText;
    private String toolbarColor;
    private String toolbarTextColor;
}
