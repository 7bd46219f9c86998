/*
 * Coordinates drive-slot reservations among the tape resource states of one run, with every read
 * and write done under a single monitor. Callers register states, then reserve through
 * tryReserveDriveSlot or tryReserveDriveSlotWithinBlockedBudget, and later release the slot. A
 * reservation decision walks the planned source order, skips completed sources and sources in a
 * retry cooldown, and takes the first maxSlots of them as the eligible window. A later source in
 * that window may start only once each earlier one has a slot owner with a cartridge selected.
 * Waiting threads block in awaitSignal and are woken by markCompleted, markRetryWaiting or
 * signalAll; expired cooldowns are pruned lazily on each query.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.job.run.processing.action.jobObject.tape.TapeMultiDriveJobObjectState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Shared in-memory coordinator for one multi-drive backup-copy-to-tape run. It holds
 * scheduling state: the planned source order, which states reserve a drive slot,
 * blocked drives and target cartridges, completed sources and retry cooldowns.
 */
public class TapeMultiDriveCoordinatorState {
    /**
     * Guards every mutable field below and also serves as the wait/notify monitor, so a thread in
     * awaitSignal gives up this lock while it sleeps and is woken by notifyAll calls made under
     * the same lock.
     */
    private final Object LOCK = new Object();
    private boolean allFullBackup;
    /**
     * Defines scheduling priority: an earlier index is served first. The constructor copies the
     * list, so later changes to the caller's list have no effect here. An empty plan turns off
     * ordering, and reservation is then limited only by the slot count.
     */
    private final List<String> orderedSourceVids;
    /**
     * Kept as a list so registration order is preserved; registerState drops duplicates by equals.
     */
    private final List<TapeResourceState> states = new ArrayList<>();
    /**
     * Insertion-ordered and kept apart from the blocked set: a blocked tape is removed here and
     * refused on any later registration.
     */
    private final List<String> runTargetCartridgeVids = new ArrayList<>();
    private final Set<String> blockedRunTargetCartridgeVids = new HashSet<>();
    private final Set<String> blockedDriveVids = new HashSet<>();
    /**
     * States that currently hold a drive slot. Its size is compared against maxSlots, and
     * membership depends on the states' equals and hashCode.
     */
    private final Set<TapeResourceState> driveSlotOwners = new HashSet<>();
    private final Set<String> completedSourceVids = new HashSet<>();
    /**
     * Holds System.nanoTime deadlines, so wall-clock changes do not affect them. An entry is
     * dropped when it expires, when its source completes, or when that source is granted a slot.
     */
    private final Map<String, Long> retryBlockedUntilNanosBySourceVid = new HashMap<>();

    /**
     * Compact result for adaptive slot reservation, including the blocked-drive counts the
     * effective slot budget was computed from.
     */
    public static final class DriveSlotReservationResult {
        private final boolean reserved;
        private final int blockedDriveCount;
        private final int targetBlockedDriveCount;
        private final int targetDriveCount;
        private final int effectiveMaxSlots;

        public DriveSlotReservationResult(final boolean reserved, final int blockedDriveCount,
                                          final int targetBlockedDriveCount, final int targetDriveCount,
                                          final int effectiveMaxSlots) {
            this.reserved = reserved;
            this.blockedDriveCount = blockedDriveCount;
            this.targetBlockedDriveCount = targetBlockedDriveCount;
            this.targetDriveCount = targetDriveCount;
            this.effectiveMaxSlots = effectiveMaxSlots;
        }

        public boolean isReserved() {
            return reserved;
        }

        public int getBlockedDriveCount() {
            return blockedDriveCount;
        }

        public int getTargetBlockedDriveCount() {
            return targetBlockedDriveCount;
        }

        public int getTargetDriveCount() {
            return targetDriveCount;
        }

        /**
         * Without any target drives the target budget is never reported as exhausted.
         */
        public boolean isTargetDriveBudgetExhausted() {
            // Example: 3 target drives with 3 blocked gives true; 3 with 2 blocked gives false; 0
            // target drives gives false whatever the blocked count.
            return targetDriveCount > 0 && targetBlockedDriveCount >= targetDriveCount;
        }

        public int getEffectiveMaxSlots() {
            return effectiveMaxSlots;
        }
    }

    public TapeMultiDriveCoordinatorState() {
        this(Collections.emptyList());
    }

    public TapeMultiDriveCoordinatorState(final List<String> orderedSourceVids) {
        this.orderedSourceVids = new ArrayList<>(orderedSourceVids);
    }

    public void registerState(final TapeResourceState tapeResourceState) {
        synchronized (LOCK) {
            // Membership is tested by equals with a linear scan, so registering the same state
            // twice leaves one entry.
            if (!states.contains(tapeResourceState)) {
                states.add(tapeResourceState);
            }
        }
    }

    public boolean isAllFullBackup() {
        synchronized (LOCK) {
            return allFullBackup;
        }
    }

    public TapeMultiDriveCoordinatorState setAllFullBackup(final boolean allFullBackup) {
        synchronized (LOCK) {
            this.allFullBackup = allFullBackup;
        }
        return this;
    }

    public List<TapeResourceState> getStates() {
        synchronized (LOCK) {
            // Returns a copy so callers can iterate outside the lock while other threads keep
            // registering states.
            return new ArrayList<>(states);
        }
    }

    /**
     * Records a tape used as target in the current run, once, unless it is blocked for this run.
     */
    public void registerRunTargetCartridge(final String tapeCartridgeVid) {
        synchronized (LOCK) {
            if (tapeCartridgeVid != null
                    && !blockedRunTargetCartridgeVids.contains(tapeCartridgeVid)
                    && !runTargetCartridgeVids.contains(tapeCartridgeVid)) {
                runTargetCartridgeVids.add(tapeCartridgeVid);
            }
        }
    }

    /**
     * Returns the current still-usable run-local targets. The list is filtered by the blocked set.
     */
    public List<String> getRunTargetCartridgeVids() {
        synchronized (LOCK) {
            return runTargetCartridgeVids.stream()
                    .filter(tapeCartridgeVid -> !blockedRunTargetCartridgeVids.contains(tapeCartridgeVid))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Marks a tape as broken for the rest of this run and removes it from the run targets.
     */
    public void blockRunTargetCartridge(final String tapeCartridgeVid) {
        synchronized (LOCK) {
            if (tapeCartridgeVid != null) {
                // The tape goes into the blocked set first, so any later
                // registerRunTargetCartridge for it is refused for the rest of the run.
                blockedRunTargetCartridgeVids.add(tapeCartridgeVid);
                runTargetCartridgeVids.remove(tapeCartridgeVid);
            }
        }
    }

    /** Returns whether a tape is blocked for this run and therefore may not be selected again. */
    public boolean isRunTargetCartridgeBlocked(final String tapeCartridgeVid) {
        synchronized (LOCK) {
            return tapeCartridgeVid != null && blockedRunTargetCartridgeVids.contains(tapeCartridgeVid);
        }
    }

    /**
     * Drives are only ever added to this set, so a blocked drive lowers the effective slot budget
     * for as long as this coordinator exists.
     */
    public void blockDrive(final String driveVid) {
        synchronized (LOCK) {
            if (driveVid != null) {
                blockedDriveVids.add(driveVid);
            }
        }
    }

    public boolean isDriveBlocked(final String driveVid) {
        synchronized (LOCK) {
            return driveVid != null && blockedDriveVids.contains(driveVid);
        }
    }

    public int getBlockedDriveCount() {
        synchronized (LOCK) {
            return blockedDriveVids.size();
        }
    }

    public void markCompleted(final String sourceVid) {
        synchronized (LOCK) {
            if (sourceVid != null) {
                completedSourceVids.add(sourceVid);
                // Drops any pending cooldown for the source, because a completed source leaves the
                // window whatever its cooldown.
                retryBlockedUntilNanosBySourceVid.remove(sourceVid);
            }
            // Notifies even when sourceVid is null, so waiters re-evaluate a window that may have
            // moved forward.
            LOCK.notifyAll();
        }
    }

    /**
     * Temporarily removes one retried source from the active eligible window. The source stays
     * in the ordered plan and becomes active again once its per-source cooldown expires.
     */
    public void markRetryWaiting(final String sourceVid, final long blockedDurationMillis) {
        synchronized (LOCK) {
            if (sourceVid != null) {
                // Example: a duration of 5000 ms gives a deadline of now plus 5,000,000,000 ns. A
                // zero or negative duration produces a deadline that has already passed, so the
                // entry counts as expired at once. A repeated call replaces the earlier deadline.
                final long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(blockedDurationMillis);
                retryBlockedUntilNanosBySourceVid.put(sourceVid, deadlineNanos);
            }
            LOCK.notifyAll();
        }
    }

    public boolean tryReserveDriveSlot(final TapeResourceState tapeResourceState, final int maxSlots) {
        synchronized (LOCK) {
            return tryReserveDriveSlotUnderLock(tapeResourceState, maxSlots);
        }
    }

    /**
     * Combines the scheduling decision with the dynamic blocked-drive budget under one lock.
     */
    public DriveSlotReservationResult tryReserveDriveSlotWithinBlockedBudget(
            final TapeResourceState tapeResourceState,
            final int configuredMaxSlots,
            final int availableTargetDriveCount,
            final Set<String> targetDriveVids) {
        synchronized (LOCK) {
            final DriveSlotReservationResult budget = evaluateDriveSlotBudgetUnderLock(
                    configuredMaxSlots, availableTargetDriveCount, targetDriveVids
            );
            // With a zero budget the reservation logic is not run at all, so nothing is reserved
            // and no cooldown is cleared.
            final boolean reserved = budget.getEffectiveMaxSlots() > 0
                    && tryReserveDriveSlotUnderLock(tapeResourceState, budget.getEffectiveMaxSlots());
            // Rebuilds the result with the real reservation outcome, because the budget result
            // always carries reserved=false.
            return new DriveSlotReservationResult(
                    reserved,
                    budget.getBlockedDriveCount(),
                    budget.getTargetBlockedDriveCount(),
                    budget.getTargetDriveCount(),
                    budget.getEffectiveMaxSlots()
            );
        }
    }

    /**
     * Returns whether a planned, not completed and not retry-blocked source has to wait because it
     * is outside the eligible window or an earlier source is not ready yet.
     */
    public boolean isWaitingForOwnJobTurn(
            final TapeResourceState tapeResourceState,
            final int configuredMaxSlots,
            final int availableTargetDriveCount,
            final Set<String> targetDriveVids) {
        synchronized (LOCK) {
            // Pruning runs first, so a cooldown that has just expired no longer exempts the source
            // from the turn check below.
            cleanupExpiredRetryBlocks();
            // States that carry no source id are never treated as waiting for their turn.
            if (!(tapeResourceState instanceof TapeMultiDriveJobObjectState)) {
                return false;
            }
            final String sourceVid = ((TapeMultiDriveJobObjectState) tapeResourceState).getSourceVid();
            if (sourceVid == null
                    || !orderedSourceVids.contains(sourceVid)
                    || completedSourceVids.contains(sourceVid)
                    || isRetryBlocked(sourceVid)) {
                return false;
            }
            final int maxSlots = evaluateDriveSlotBudgetUnderLock(
                    configuredMaxSlots, availableTargetDriveCount, targetDriveVids
            ).getEffectiveMaxSlots();
            // An exhausted budget is not reported as a turn wait, so it returns false even though
            // no slot could be reserved.
            if (maxSlots <= 0) {
                return false;
            }
            final ReservationDecision.Reason reason = evaluateReservationDecision(tapeResourceState, maxSlots).getReason();
            // Only ordering reasons count as a turn wait; MAX_SLOTS_REACHED, GRANTED and
            // ALREADY_RESERVED all return false.
            return reason == ReservationDecision.Reason.OUTSIDE_ELIGIBLE_WINDOW
                    || reason == ReservationDecision.Reason.WAIT_EARLIER_SOURCE;
        }
    }

    /** Returns one compact wait description based on the current effective drive budget. */
    public String describeOwnJobTurnWait(
            final TapeResourceState tapeResourceState,
            final int configuredMaxSlots,
            final int availableTargetDriveCount,
            final Set<String> targetDriveVids) {
        synchronized (LOCK) {
            final int slots = evaluateDriveSlotBudgetUnderLock(
                    configuredMaxSlots, availableTargetDriveCount, targetDriveVids
            ).getEffectiveMaxSlots();
            // The called method takes LOCK again; Java monitors are reentrant, so this does not
            // block.
            return describeDriveSlotReservationAttempt(tapeResourceState, slots);
        }
    }

    /**
     * The effective slot count is the configured slots minus all blocked drives, capped by the
     * target drives that are not blocked.
     */
    private DriveSlotReservationResult evaluateDriveSlotBudgetUnderLock(
            final int configuredMaxSlots,
            final int availableTargetDriveCount,
            final Set<String> targetDriveVids) {
        // Counts every blocked drive, including drives outside targetDriveVids, so blocked
        // non-target drives still reduce the configured budget.
        final int blockedDriveCount = blockedDriveVids.size();
        final int targetBlockedDriveCount = targetDriveVids == null
                ? 0
                : (int) targetDriveVids.stream()
                        .filter(blockedDriveVids::contains)
                        .count();
        final int targetDriveCount = Math.max(0, availableTargetDriveCount);
        // Example: configured 4, blocked overall 1, target drives 3 of which 1 is blocked gives
        // configured remaining 3, target remaining 2, effective min(3, 2) = 2. When more drives
        // are blocked than are configured, the result is clamped to 0.
        final int configuredRemainingSlots = Math.max(0, configuredMaxSlots - blockedDriveCount);
        final int targetRemainingSlots = Math.max(0, targetDriveCount - targetBlockedDriveCount);
        return new DriveSlotReservationResult(
                false,
                blockedDriveCount,
                targetBlockedDriveCount,
                targetDriveCount,
                Math.min(configuredRemainingSlots, targetRemainingSlots)
        );
    }

    private boolean tryReserveDriveSlotUnderLock(final TapeResourceState tapeResourceState, final int maxSlots) {
        final ReservationDecision decision = evaluateReservationDecision(tapeResourceState, maxSlots);
        if (!decision.isGranted()) {
            return false;
        }
        if (!driveSlotOwners.contains(tapeResourceState)) {
            driveSlotOwners.add(tapeResourceState);
        }
        // Clears any cooldown left for this source, which matters on the already-reserved and
        // unordered paths, since those decisions do not check cooldowns.
        if (decision.getCurrentSourceVid() != null) {
            retryBlockedUntilNanosBySourceVid.remove(decision.getCurrentSourceVid());
        }
        return true;
    }

    /**
     * Evaluating the decision also prunes expired cooldowns, so building this description changes
     * that map.
     */
    public String describeDriveSlotReservationAttempt(final TapeResourceState tapeResourceState, final int maxSlots) {
        synchronized (LOCK) {
            final ReservationDecision decision = evaluateReservationDecision(tapeResourceState, maxSlots);
            return "currentSourceVid=" + decision.getCurrentSourceVid()
                    + ", eligibleSourceVids=" + decision.getEligibleSourceVids()
                    + ", completedSourceVids=" + decision.getCompletedSourceVids()
                    + ", reservedSourceVids=" + decision.getReservedSourceVids()
                    + ", driveSlotOwnersCount=" + driveSlotOwners.size()
                    + ", maxSlots=" + maxSlots
                    + ", reason=" + decision.getFormattedReason();
        }
    }

    public boolean isDriveSlotReserved(final TapeResourceState tapeResourceState) {
        synchronized (LOCK) {
            return driveSlotOwners.contains(tapeResourceState);
        }
    }

    public void releaseDriveSlot(final TapeResourceState tapeResourceState) {
        synchronized (LOCK) {
            // Releasing does not notify waiters, so threads in awaitSignal see the freed slot only
            // after their timeout or a signalAll call.
            driveSlotOwners.remove(tapeResourceState);
        }
    }

    public void awaitSignal(final long timeoutMs) throws InterruptedException {
        synchronized (LOCK) {
            // The wait can end by timeout, by notification or spuriously, so callers must re-check
            // the state afterwards. A timeout of 0 waits until notified, and a negative timeout
            // throws IllegalArgumentException.
            LOCK.wait(timeoutMs);
        }
    }

    public void signalAll() {
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    public List<String> getRemainingSourceVids() {
        synchronized (LOCK) {
            // Sources in a retry cooldown are still listed here; only completed sources drop out
            // of the planned order.
            cleanupExpiredRetryBlocks();
            return orderedSourceVids.stream()
                    .filter(sourceVid -> !completedSourceVids.contains(sourceVid))
                    .collect(Collectors.toList());
        }
    }

    public boolean isSourceRetryBlocked(final String sourceVid) {
        synchronized (LOCK) {
            cleanupExpiredRetryBlocks();
            return isRetryBlocked(sourceVid);
        }
    }

    /**
     * Returns whether an earlier, not completed source in the planned order currently holds a drive slot.
     */
    public boolean hasEarlierActiveReservedSource(final String sourceVid) {
        synchronized (LOCK) {
            cleanupExpiredRetryBlocks();
            final int currentIndex = orderedSourceVids.indexOf(sourceVid);
            // Returns false both for a source missing from the plan (index -1) and for the first
            // planned source (index 0).
            if (currentIndex <= 0) {
                return false;
            }
            // A set is used because the loop below does one membership lookup per earlier source.
            final Set<String> reservedSourceVids = new HashSet<>(getReservedSourceVids());
            for (int index = 0; index < currentIndex; index++) {
                final String earlierSourceVid = orderedSourceVids.get(index);
                if (!completedSourceVids.contains(earlierSourceVid)
                        && reservedSourceVids.contains(earlierSourceVid)) {
                    return true;
                }
            }
            return false;
        }
    }

    private ReservationDecision evaluateReservationDecision(final TapeResourceState tapeResourceState, final int maxSlots) {
        cleanupExpiredRetryBlocks();
        final List<String> reservedSourceVids = getReservedSourceVids();
        final String currentSourceVid = tapeResourceState instanceof TapeMultiDriveJobObjectState
                ? ((TapeMultiDriveJobObjectState) tapeResourceState).getSourceVid()
                : null;
        // With no source id or no plan, only the slot count applies, and a state that already owns
        // a slot stays within the limit even when the slots are full.
        if (currentSourceVid == null || orderedSourceVids.isEmpty()) {
            final boolean alreadyOwnsSlot = driveSlotOwners.contains(tapeResourceState);
            final boolean withinSlotLimit = alreadyOwnsSlot || driveSlotOwners.size() < maxSlots;
            return new ReservationDecision(
                    withinSlotLimit,
                    withinSlotLimit,
                    ReservationDecision.Reason.MISSING_SOURCE_OR_ORDER,
                    currentSourceVid,
                    Collections.emptyList(),
                    new ArrayList<>(completedSourceVids),
                    reservedSourceVids
            );
        }

        // Example: order A,B,C,D with A completed, B cooling down and maxSlots 2 gives the window
        // [C, D]. A maxSlots of 0 gives an empty window, and Stream.limit rejects a negative value
        // with IllegalArgumentException.
        final List<String> eligibleSourceVids = orderedSourceVids.stream()
                .filter(sourceVid -> !completedSourceVids.contains(sourceVid))
                .filter(sourceVid -> !isRetryBlocked(sourceVid))
                .limit(maxSlots)
                .collect(Collectors.toList());
        // An existing owner is granted regardless of the window or the slot count, so repeated
        // reservation attempts by the same state give the same answer.
        if (driveSlotOwners.contains(tapeResourceState)) {
            return new ReservationDecision(
                    true,
                    true,
                    ReservationDecision.Reason.ALREADY_RESERVED,
                    currentSourceVid,
                    eligibleSourceVids,
                    new ArrayList<>(completedSourceVids),
                    reservedSourceVids
            );
        }
        if (!eligibleSourceVids.contains(currentSourceVid)) {
            return new ReservationDecision(
                    false,
                    false,
                    ReservationDecision.Reason.OUTSIDE_ELIGIBLE_WINDOW,
                    currentSourceVid,
                    eligibleSourceVids,
                    new ArrayList<>(completedSourceVids),
                    reservedSourceVids
            );
        }
        // Walks the window in plan order until it reaches the current source. Example: with window
        // [A,B,C] and current C, if A has an owner with a cartridge but B has no owner, the result
        // is WAIT_EARLIER_SOURCE with B as the suffix.
        for (String eligibleSourceVid : eligibleSourceVids) {
            if (eligibleSourceVid.equals(currentSourceVid)) {
                // The slot count is checked only after every earlier source in the window has
                // proved ready.
                if (driveSlotOwners.size() >= maxSlots) {
                    return new ReservationDecision(
                            false,
                            true,
                            ReservationDecision.Reason.MAX_SLOTS_REACHED,
                            currentSourceVid,
                            eligibleSourceVids,
                            new ArrayList<>(completedSourceVids),
                            reservedSourceVids
                    );
                }
                return new ReservationDecision(
                        true,
                        true,
                        ReservationDecision.Reason.GRANTED,
                        currentSourceVid,
                        eligibleSourceVids,
                        new ArrayList<>(completedSourceVids),
                        reservedSourceVids
                );
            }
            if (!isEarlierEligibleSourceReadyForParallelism(eligibleSourceVid)) {
                return new ReservationDecision(
                        false,
                        false,
                        ReservationDecision.Reason.WAIT_EARLIER_SOURCE,
                        currentSourceVid,
                        eligibleSourceVids,
                        new ArrayList<>(completedSourceVids),
                        reservedSourceVids
                ).setReasonSuffix(eligibleSourceVid);
            }
        }
        if (driveSlotOwners.size() >= maxSlots) {
            return new ReservationDecision(
                    false,
                    true,
                    ReservationDecision.Reason.MAX_SLOTS_REACHED,
                    currentSourceVid,
                    eligibleSourceVids,
                    new ArrayList<>(completedSourceVids),
                    reservedSourceVids
            );
        }
        return new ReservationDecision(
                true,
                true,
                ReservationDecision.Reason.GRANTED,
                currentSourceVid,
                eligibleSourceVids,
                new ArrayList<>(completedSourceVids),
                reservedSourceVids
        );
    }

    /**
     * An earlier eligible source is ready for a later source to start in parallel once one of its
     * drive slot owners already has a tape cartridge selected.
     */
    private boolean isEarlierEligibleSourceReadyForParallelism(final String sourceVid) {
        // A source that has no slot owner at all counts as not ready, as does one whose owners
        // have not yet selected a cartridge.
        return driveSlotOwners.stream()
                .filter(TapeMultiDriveJobObjectState.class::isInstance)
                .map(TapeMultiDriveJobObjectState.class::cast)
                .filter(state -> sourceVid.equals(state.getSourceVid()))
                .anyMatch(state -> state.getTapeCartridge() != null);
    }

    private boolean isRetryBlocked(final String sourceVid) {
        final Long deadlineNanos = retryBlockedUntilNanosBySourceVid.get(sourceVid);
        // Uses strict greater-than, so a deadline equal to now counts as expired, which matches
        // the cleanup's <= test.
        return deadlineNanos != null && deadlineNanos > System.nanoTime();
    }

    private void cleanupExpiredRetryBlocks() {
        final long nowNanos = System.nanoTime();
        retryBlockedUntilNanosBySourceVid.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() <= nowNanos);
    }

    private List<String> getReservedSourceVids() {
        // States without a source id are left out. A source appears once per owning state, so it
        // can repeat when several states share it.
        return driveSlotOwners.stream()
                .filter(TapeMultiDriveJobObjectState.class::isInstance)
                .map(TapeMultiDriveJobObjectState.class::cast)
                .map(TapeMultiDriveJobObjectState::getSourceVid)
                .collect(Collectors.toList());
    }
}
