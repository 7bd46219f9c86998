/*
 * Immutable answer to whether another attempt is allowed, with the current failed-attempt count
 * and seconds left.
 */
package com.company.product.services.authentication.core.call;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class CanTryResponse {
    boolean isPossible;
    int failedAttempts;
    int secondsLeft;

    public CanTryResponse(boolean isPossible, int failedAttempts, int secondsLeft) {
        this.isPossible = isPossible;
        this.failedAttempts = failedAttempts;
        this.secondsLeft = secondsLeft;
    }
}
