package com.company.product.services.tape.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.tape.TapeConstants.REASON;
import com.company.product.api.plugin.features.tape.TapeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.joda.time.DateTimeUtils;
import org.junit.jupiter.api.Test;

/**
 * Tape operations wait while the library calibrates, and only then.
 */
class TapeCalibrationRetryTest {

    private final List<Long> sleeps = new ArrayList<>();
    private final AtomicInteger calls = new AtomicInteger();
    private final AtomicInteger calibrating = new AtomicInteger();

    private TapeCalibrationRetry.ResultInvoker<String> failing(int times, REASON reason) {
        calls.set(0);
        return () -> {
            if (calls.incrementAndGet() <= times) {
                throw new TapeException("busy").setReason(reason);
            }
            return "read" + calls.get();
        };
    }

    @Test
    void calibrationFailuresArePolledUntilTheOperationSucceeds() throws Exception {
        String result = TapeCalibrationRetry.executeWithCalibrationRetry(failing(2, REASON.TAPE_UNDER_CALIBRATION), null,
                300, 5, calibrating::incrementAndGet, sleeps::add);
        assertEquals("read3", result);
        assertEquals(List.of(5000L, 5000L), sleeps);
        assertEquals(2, calibrating.get());
    }

    @Test
    void otherReasonsStopsAndTimeoutsFailAtOnce() {
        assertEquals(REASON.TAPE_DRIVE_BUSY, assertThrows(TapeException.class, () -> TapeCalibrationRetry.executeWithCalibrationRetry(
                failing(1, REASON.TAPE_DRIVE_BUSY), null, 300, 5, null, sleeps::add)).getReason());
        assertThrows(TapeException.class, () -> TapeCalibrationRetry.executeWithCalibrationRetry(
                failing(1, REASON.TAPE_UNDER_CALIBRATION), () -> true, 300, 5, null, sleeps::add));
        TapeCalibrationRetry.ResultInvoker<String> init = failing(1, REASON.TAPE_UNDER_CALIBRATION);
        assertThrows(TapeException.class, () -> TapeCalibrationRetry.runWithCalibrationRetry(init::invoke, null, 0, 5, null, sleeps::add));
        assertTrue(sleeps.isEmpty());
    }

    @Test
    void anInterruptedWaitRethrowsTheCalibrationFailureAndKeepsTheFlag() {
        TapeException thrown = assertThrows(TapeException.class, () -> TapeCalibrationRetry.executeWithCalibrationRetry(
                failing(5, REASON.TAPE_UNDER_CALIBRATION), null, 300, 5, null, millis -> {
                    throw new InterruptedException();
                }));
        assertSame(REASON.TAPE_UNDER_CALIBRATION, thrown.getReason());
        assertTrue(Thread.interrupted());
        assertEquals(1, calls.get());
    }

    @Test
    void anAbsentIdentityIsReReadAFixedNumberOfTimes() throws Exception {
        String result = TapeCalibrationRetry.executeWithReadinessRetry(failing(1, REASON.TAPE_UNDER_CALIBRATION),
                r -> true, null, 300, 2, 3, null, calibrating::incrementAndGet, sleeps::add);
        assertEquals("read4", result);
        assertEquals(2, calibrating.get(), "one call per re-read");
        assertEquals(3, sleeps.size(), "one calibration wait and two re-read waits");

        assertEquals("read1", TapeCalibrationRetry.executeWithReadinessRetry(failing(0, null), r -> true, null, 300, 2, 1,
                null, null, sleeps::add));
        assertEquals("read1", TapeCalibrationRetry.executeWithReadinessRetry(failing(0, null), r -> true, () -> true, 300, 2, 3,
                null, null, sleeps::add), "a stopped job is not re-read");
        assertEquals(3, sleeps.size());
    }

    @Test
    void identityReReadsEndAtTheSharedDeadline() throws Exception {
        // Each wait moves the clock on by its length: a 10 s deadline with 4 s waits leaves room for two of the nine re-reads.
        try {
            String result = TapeCalibrationRetry.executeWithReadinessRetry(failing(0, null), r -> true, null, 10, 4, 10, null, null, millis -> {
                sleeps.add(millis);
                DateTimeUtils.setCurrentMillisOffset(sleeps.stream().mapToLong(Long::longValue).sum());
            });
            assertEquals("read3", result);
            assertEquals(3, sleeps.size());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
