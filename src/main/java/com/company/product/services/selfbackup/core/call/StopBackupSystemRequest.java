package com.company.product.services.selfbackup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stops the running backup of the product, waiting up to the given seconds for it to end (zero:
 * without waiting).
 */
@Getter
@Setter
@Accessors(chain = true)
public class StopBackupSystemRequest extends AsyncSupportedRequest {
    private int secondsToWait;
}
