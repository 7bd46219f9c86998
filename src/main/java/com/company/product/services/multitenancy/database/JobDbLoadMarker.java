package com.company.product.services.multitenancy.database;

/**
 * Static holder for the ambient "job-side" mark. A marked thread represents background (job) load; the
 * database layer reserves headroom for the application front-end ({@link WebReservedDataSource})
 * and blocks job-side connection acquisition when that headroom is exhausted.
 *
 * <p>By default every thread is non-job-side; the mark is set with {@link #enter()} and cleared with
 * {@link #exit()}.</p>
 */
public final class JobDbLoadMarker {

    private static final ThreadLocal<Boolean> JOB_SIDE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private JobDbLoadMarker() {
    }

    public static void enter() {
        JOB_SIDE.set(Boolean.TRUE);
    }

    /**
     * remove() drops the entry instead of storing FALSE, so pooled threads carry no stale mark.
     * Marks do not nest: one exit() clears any number of enter() calls.
     */
    public static void exit() {
        JOB_SIDE.remove();
    }

    public static boolean isJobSide() {
        // Unboxing cannot hit null because withInitial supplies FALSE.
        return JOB_SIDE.get();
    }
}
