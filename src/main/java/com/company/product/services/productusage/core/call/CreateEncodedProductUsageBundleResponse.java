package com.company.product.services.productusage.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A product usage bundle encrypted for the client to pass on, with the key it was encrypted with.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateEncodedProductUsageBundleResponse {
    private String bundleFileContents;
    private String key;
}
