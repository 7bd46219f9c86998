package com.company.product.services.authentication.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.authentication.core.call.CanTryResponse;

import org.junit.jupiter.api.Test;

class RequestThrottlingServiceTest {

    @Test
    void refusesACallerPastTheAttemptLimitUntilTheWindowEnds() {
        RequestThrottlingService service = new RequestThrottlingService();
        for (int i = 0; i < RequestThrottlingService.MAX_ATTEMPTS; i++) {
            CanTryResponse allowed = service.canRequest("10.0.0.1");
            assertTrue(allowed.isPossible());
            assertEquals(i, allowed.getFailedAttempts());
        }
        CanTryResponse refused = service.canRequest("10.0.0.1");
        assertFalse(refused.isPossible());
        assertEquals(RequestThrottlingService.MAX_ATTEMPTS, refused.getFailedAttempts());
        assertTrue(refused.getSecondsLeft() > 0 && refused.getSecondsLeft() <= RequestThrottlingService.WINDOW_MILLIS / 1000);
        // refused requests do not extend the count, and other callers have their own window
        assertEquals(RequestThrottlingService.MAX_ATTEMPTS, service.canRequest("10.0.0.1").getFailedAttempts());
        assertTrue(service.canRequest("10.0.0.2").isPossible());
    }
}
