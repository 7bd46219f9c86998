package com.company.product.api.services.job.management.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a job can be cloned, and why not.
 */
@Getter
@AllArgsConstructor
public class CanCloneJobResponse {

    private final boolean canClone;
    private final String message;
}
