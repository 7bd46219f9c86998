package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Who asks: the company whose product deploys, used to name the temporary files on the host.
 */
@Getter
@AllArgsConstructor
public class RequesterInfo {
    private final String company;
}
