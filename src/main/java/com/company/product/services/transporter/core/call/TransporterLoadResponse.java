package com.company.product.services.transporter.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The load currently taken on a transporter; not valid when it could not be determined.
 */
@Getter
@AllArgsConstructor
public class TransporterLoadResponse {
    private final boolean valid;
    private final Integer currentLoad;
}
