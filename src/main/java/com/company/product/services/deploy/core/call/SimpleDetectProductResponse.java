package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the transporter folder exists on the endpoint, and whether the transporter is
 * installed there.
 */
@Getter
@AllArgsConstructor
public class SimpleDetectProductResponse {
    private final boolean transporterFolderExists;
    private final boolean transporterInstalled;
}
