package com.company.product.api.services.productusage.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EncodedProductUsageBundleDto {

    private String bundleFileContents;
    private String key;
}
