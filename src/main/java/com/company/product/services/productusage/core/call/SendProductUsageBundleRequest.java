package com.company.product.services.productusage.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The product usage bundle file to send.
 */
@Getter
@AllArgsConstructor
public class SendProductUsageBundleRequest {
    private final File bundleFile;
}
