package com.company.product.services.backup.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * The ledger of a keep-forever pass decides which savepoints are retried and when a repository failure escalates.
 */
class KeepForeverProgressTest {

    @Test
    void eachSavepointGetsOneRetryAndOnlyFailuresAreOwedOne() {
        KeepForeverProgress progress = new KeepForeverProgress();
        List<Long> all = List.of(1L, 2L, 3L, 4L);
        progress.record(new SavepointRetentionResult().addUpdated(1L).addFailed(2L, "locked").addSkipped(3L), all);

        assertEquals(all, progress.attemptable(all));
        assertEquals(List.of(2L), progress.owedRetry(all), "skipped and unreported ids have no reason");
        assertEquals("locked", progress.reasonFor(2L));
        assertEquals(1, progress.updatedCount());

        progress.record(new SavepointRetentionResult().addFailed(2L, "still locked"), List.of(2L, 3L, 4L));
        assertEquals(List.of(1L), progress.attemptable(all));
        assertEquals(List.of(2L), progress.failedAmong(all));
        assertEquals("still locked", progress.reasonFor(2L));

        progress.recordPartial(new SavepointRetentionResult().addUpdated(2L));
        assertNull(progress.reasonFor(2L));
        assertEquals(List.of(1L, 2L), progress.attemptable(all));

        progress.resetAttempts();
        assertEquals(all, progress.attemptable(all));
    }

    @Test
    void aFailureEscalatesOnceTwoObjectsFailAlikeOnOneRepository() {
        KeepForeverProgress progress = new KeepForeverProgress();
        assertFalse(progress.recordFailure(7L, REPOSITORY_RESULT.REPO_IN_USE, 1L, 10L));
        assertFalse(progress.recordFailure(7L, REPOSITORY_RESULT.REPO_IN_USE, 1L, 11L), "same object counts once");
        assertFalse(progress.recordFailure(7L, REPOSITORY_RESULT.NO_FREE_SPACE, 2L, 20L), "other result");
        assertFalse(progress.recordFailure(8L, REPOSITORY_RESULT.REPO_IN_USE, 2L, 20L), "other repository");
        assertTrue(progress.recordFailure(7L, REPOSITORY_RESULT.REPO_IN_USE, 2L, 21L));
        assertFalse(progress.recordFailure(null, REPOSITORY_RESULT.REPO_IN_USE, 3L, 30L));

        progress.recordSuccess(7L, 1L, 10L);
        progress.recordSuccess(7L, 1L, 11L);
        assertFalse(progress.recordFailure(7L, REPOSITORY_RESULT.REPO_IN_USE, 2L, 22L), "object 1 recovered");
    }

    @Test
    void keptCountAndUncommittedWritesCarryOverBetweenPasses() {
        KeepForeverProgress progress = new KeepForeverProgress(10, Set.of(5L, 6L));
        assertEquals(10, progress.keptForeverCount());
        progress.recordSuccess(1L, 1L, 7L);
        progress.recordSuccess(null, null, 5L);
        assertEquals(11, progress.keptForeverCount());
        progress.recordPartial(new SavepointRetentionResult().addUpdated(5L).addUpdated(9L));
        assertEquals(Set.of(6L, 7L), progress.uncommittedWrites());
    }
}
