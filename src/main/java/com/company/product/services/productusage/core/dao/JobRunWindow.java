package com.company.product.services.productusage.core.dao;

import com.company.product.services.core.annotations.N;
import com.company.product.utils.DatetimeUtils;

import java.util.concurrent.Callable;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The half-open window {@code from <= job_run.finished < to} of job runs to collect.
 *
 * <p>The window starts at the end of the previously collected window, but never more than
 * {@link #MAX_DAYS} before its end.
 */
public final class JobRunWindow {
    /**
     * Maximum number of days looked back on in a single window.
     */
    public static final int MAX_DAYS = 30;

    /**
     * Holds the window set by apply on this thread; when it is empty, current() falls back to a
     * fresh default window.
     */
    private static final ThreadLocal<JobRunWindow> CURRENT = new ThreadLocal<>();

    @Getter
    private final DateTime from;
    @Getter
    private final DateTime to;

    private JobRunWindow(final DateTime from, final DateTime to) {
        this.from = from;
        this.to = to;
    }

    /**
     * @param lastEnd the end of the previously collected window, {@code null} on the first run
     * @param now     the end of the current window
     */
    public static JobRunWindow since(@N final DateTime lastEnd, final DateTime now) {
        // With now at day 40 and MAX_DAYS 30, maxLookBack is day 10. A lastEnd of day 5 gives [day
        // 10, day 40), and a lastEnd of day 25 gives [day 25, day 40).
        final DateTime maxLookBack = now.minusDays(MAX_DAYS);
        // Without a recent enough previous window, look back the maximum number of days.
        DateTime from = maxLookBack;
        if (lastEnd != null && lastEnd.isAfter(maxLookBack)) {
            // The window never starts after its end.
            from = lastEnd.isAfter(now) ? now : lastEnd;
        }
        return new JobRunWindow(from, now);
    }

    public <T> T apply(final Callable<T> action) throws Exception {
        // Saving the outer window lets nested apply calls restore it on exit instead of clearing
        // it.
        final JobRunWindow previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return action.call();
        } finally {
            // No entry outlives the outermost call on this thread.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /**
     * The window of the currently running collection. Outside a collection it is the last
     * {@link #MAX_DAYS} days up to the current moment.
     */
    public static JobRunWindow current() {
        final JobRunWindow window = CURRENT.get();
        // Outside apply, every call builds a new window from the current time, so two calls can
        // return different windows.
        return window != null ? window : since(null, DatetimeUtils.getCurrentDatetime());
    }

    @Override
    public String toString() {
        return "[" + from + ", " + to + ")";
    }
}
