package com.company.product.services.transporter.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Gives back the load taken by a load request.
 */
@Getter
@AllArgsConstructor
public class RemoveTransporterLoadRequest {
    private final Long requestId;
}
