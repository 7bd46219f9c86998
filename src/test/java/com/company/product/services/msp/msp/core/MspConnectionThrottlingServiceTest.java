package com.company.product.services.msp.msp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.msp.msp.core.MspConnectionThrottlingService.BeginAttemptResponse.REQUEST_ATTEMPT_RESULT;

import org.junit.jupiter.api.Test;

class MspConnectionThrottlingServiceTest {

    private final MspConnectionThrottlingService service = new MspConnectionThrottlingService();

    @Test
    void allowsOneAttemptAtATimePerClient() {
        assertTrue(service.beginAttempt("client-a").isOk());
        assertEquals(REQUEST_ATTEMPT_RESULT.OTHER_IN_PROGRESS, service.beginAttempt("client-a").getResult());
        assertTrue(service.beginAttempt("client-b").isOk());
        service.finishAttempt("client-a", false);
        assertTrue(service.beginAttempt("client-a").isOk());
    }

    @Test
    void blocksAClientAfterConsecutiveFailuresAndASuccessClearsThem() {
        for (int i = 0; i < MspConnectionThrottlingService.MAX_FAILED_ATTEMPTS - 1; i++) {
            service.beginAttempt("client");
            service.finishAttempt("client", false);
        }
        service.beginAttempt("client");
        service.finishAttempt("client", true);
        for (int i = 0; i < MspConnectionThrottlingService.MAX_FAILED_ATTEMPTS - 1; i++) {
            service.beginAttempt("client");
            service.finishAttempt("client", false);
        }
        assertTrue(service.canAttempt("client").isPossible());

        service.beginAttempt("client");
        service.finishAttempt("client", false);
        MspConnectionThrottlingService.CanAttemptResponse blocked = service.canAttempt("client");
        assertFalse(blocked.isPossible());
        assertTrue(blocked.getSecondsLeft() > 0 && blocked.getSecondsLeft() <= MspConnectionThrottlingService.BLOCK_MILLIS / 1000);
        assertEquals(REQUEST_ATTEMPT_RESULT.ATTEMPT_REACHED, service.beginAttempt("client").getResult());
        assertTrue(service.canAttempt("other").isPossible());
    }
}
