package com.company.product.services.ransomware.run.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Backend of the <i>Find Last No Ransomware Threats</i> mode of ransomware scan.
 * Given recovery points ordered newest first, where newer points may be infected and older ones clean,
 * it finds the newest point that scans clean.
 * <p>
 * The interval [lo .. hi] of remaining candidates narrows by binary division: its upper middle is scanned next,
 * and the result of that scan discards one half of the interval.
 * <p>
 * The instance does not scan anything itself; the caller reports the result of each scan:
 * <pre>
 * {@code
 *     FindLastIntervalSearch<T> search = new FindLastIntervalSearch<>(pointsNewestFirst);
 *     while (search.hasNext()) {
 *         T point = search.next();
 *         // scan the point, then report one of:
 *         //   search.onClean(), search.onNotClean() or search.exclude()
 *     }
 *     Optional<T> result = search.getResult();
 * }
 * </pre>
 *
 * @param <T> point type
 */
final class FindLastIntervalSearch<T> {

    /**
     * Copy of the points sorted newest first, {@link #exclude()} removes points from it.
     */
    private final List<T> points;

    /**
     * Number of candidates the search started with.
     */
    private final int candidateCount;

    /**
     * Inclusive borders of the interval of remaining candidates.
     */
    private int lo;
    private int hi;

    /**
     * Index of the point whose scan result is currently awaited, or -1 if no scan is pending.
     */
    private int pending = -1;

    /**
     * Newest point scanned clean so far (the best answer so far), or null.
     */
    private T result;

    /**
     * Points scanned so far.
     */
    private int scannedCount;

    /**
     * Create a new instance of a search task.
     *
     * @param newestFirstPoints points sorted newest first (i.e.: backup objects, savepoints)
     */
    FindLastIntervalSearch(List<T> newestFirstPoints) {
        // Copied so that exclude() never changes the caller's list. An empty list gives hi=-1, so
        // hasNext() is false at once.
        this.points = new ArrayList<>(newestFirstPoints);
        this.candidateCount = points.size();
        this.lo = 0;
        this.hi = points.size() - 1;
    }

    /**
     * Search task information, whether there is still a point to be scanned.
     *
     * @return true when no scan is pending and at least one candidate point remains
     */
    boolean hasNext() {
        // A pending scan blocks next() until its result is reported.
        return pending < 0 && lo <= hi;
    }

    /**
     * Next point to be scanned, the upper middle of the remaining interval.
     * Its result must be reported via {@link #onClean()}, {@link #onNotClean()} or {@link #exclude()}
     * before the next call.
     *
     * @return next point to be scanned
     */
    T next() {
        if (!hasNext()) {
            throw new IllegalStateException("No recovery point to scan");
        }
        // Upper middle of the interval: lo=0, hi=5 gives (0+5+1)/2 = 3, and lo=hi=4 gives 4, so a
        // single remaining point is still picked.
        pending = (lo + hi + 1) / 2;
        return points.get(pending);
    }

    /**
     * The pending point scanned clean, it becomes the new best answer and the search continues among newer points.
     */
    void onClean() {
        final int index = takePending();
        scannedCount++;
        result = points.get(index);
        // Index 0 is the newest point, so a clean result keeps only lower indexes, which are newer
        // than the clean point.
        hi = index - 1;
    }

    /**
     * The pending point was not scanned clean, so the search continues among older points.
     */
    void onNotClean() {
        final int index = takePending();
        scannedCount++;
        // A point that is not clean rules out itself and everything newer, so only higher indexes,
        // which are older, remain.
        lo = index + 1;
    }

    /**
     * Remove the pending point from the search task without a result.
     * The search continues on the same interval without it.
     */
    void exclude() {
        final int index = takePending();
        // Removal shifts later points left, so the same index now holds the next older point, and
        // hi moves down by one to keep the interval on the same points.
        points.remove(index);
        hi--;
    }

    /**
     * Newest point scanned clean so far.
     *
     * @return clean point, or empty when none was found
     */
    Optional<T> getResult() {
        return Optional.ofNullable(result);
    }

    /**
     * Count of points scanned so far.
     *
     * @return scanned points count
     */
    int getScannedCount() {
        return scannedCount;
    }

    /**
     * Count of candidate points given to the search.
     *
     * @return candidate count
     */
    int getCandidateCount() {
        return candidateCount;
    }

    /**
     * Count of candidate points not scanned yet nor removed.
     *
     * @return remaining candidates count
     */
    int getRemainingCount() {
        // This is zero once lo passes hi.
        return Math.max(0, hi - lo + 1);
    }

    /**
     * Clears pending, so each scan result can be reported only once.
     */
    private int takePending() {
        if (pending < 0) {
            throw new IllegalStateException("No recovery point is pending");
        }
        final int index = pending;
        pending = -1;
        return index;
    }
}
