package com.company.product.services.ransomware.scanserver.core.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ScanHookGuardTest {

    private final ScanHookGuard guard = new ScanHookGuard();
    private final String key = ScanHookGuard.keyOf("Defender", " Host-1 ");

    @Test
    void firstParticipantTurnsOffAndLastTurnsOn() {
        assertEquals(key, ScanHookGuard.keyOf("Defender", "host-1"));
        AtomicInteger offs = new AtomicInteger();
        AtomicInteger ons = new AtomicInteger();
        List<Integer> told = new ArrayList<>();
        assertTrue(guard.enter(key, null, () -> offs.incrementAndGet() > 0, told::add));
        assertTrue(guard.enter(key, null, () -> offs.incrementAndGet() > 0, told::add));
        assertTrue(guard.leave(key, () -> ons.incrementAndGet() > 0, told::add));
        assertEquals(List.of(1, 1), told);
        assertEquals(0, ons.get());
        assertTrue(guard.leave(key, () -> ons.incrementAndGet() > 0, told::add));
        assertEquals(1, offs.get());
        assertEquals(1, ons.get());
        assertEquals(0, guard.size());
        assertTrue(guard.leave(key, () -> false, told::add));
    }

    @Test
    void failedTurnOffIsRetriedByTheNextParticipant() {
        AtomicInteger offs = new AtomicInteger();
        guard.enter(key, null, () -> {
            offs.incrementAndGet();
            throw new IllegalStateException("service did not stop");
        }, n -> { });
        guard.enter(key, null, () -> offs.incrementAndGet() > 0, n -> { });
        guard.enter(key, null, () -> offs.incrementAndGet() > 0, n -> { });
        assertEquals(2, offs.get());
        guard.leave(key, () -> true, n -> { });
        guard.leave(key, () -> true, n -> { });
        assertFalse(guard.leave(key, () -> false, n -> { }));
    }

    @Test
    void stoppedParticipantGivesUpWhileAHookRuns() {
        AtomicInteger waitingResult = new AtomicInteger(-1);
        guard.enter(key, null, () -> {
            boolean entered = CompletableFuture.supplyAsync(() -> guard.enter(key, () -> true, () -> true, n -> { })).join();
            waitingResult.set(entered ? 1 : 0);
            return true;
        }, n -> { });
        assertEquals(0, waitingResult.get());
        assertEquals(1, guard.size());
        assertTrue(guard.leave(key, () -> true, n -> { }));
        assertEquals(0, guard.size());
    }
}
