package com.company.product.services.authentication.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.authentication.core.call.CanTryResponse;

import org.junit.jupiter.api.Test;

class RequestThrottlingServiceTest {

    @Test
    void refusesACallerPastTheFailureLimitUntilTheWindowEndsOrItSucceeds() {
        RequestThrottlingService service = new RequestThrottlingService();
        for (int i = 0; i < RequestThrottlingService.MAX_ATTEMPTS; i++) {
            CanTryResponse allowed = service.canRequest("10.0.0.1");
            assertTrue(allowed.isPossible());
            assertEquals(i, allowed.getFailedAttempts());
            service.registerFailure("10.0.0.1");
        }
        CanTryResponse refused = service.canRequest("10.0.0.1");
        assertFalse(refused.isPossible());
        assertEquals(RequestThrottlingService.MAX_ATTEMPTS, refused.getFailedAttempts());
        assertTrue(refused.getSecondsLeft() > 0 && refused.getSecondsLeft() <= RequestThrottlingService.WINDOW_MILLIS / 1000);
        // asking does not count, other callers have their own window, and a success clears the failures
        assertEquals(RequestThrottlingService.MAX_ATTEMPTS, service.canRequest("10.0.0.1").getFailedAttempts());
        assertTrue(service.canRequest("10.0.0.2").isPossible());
        service.reset("10.0.0.1");
        assertTrue(service.canRequest("10.0.0.1").isPossible());
    }
}
