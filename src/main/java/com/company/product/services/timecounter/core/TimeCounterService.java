package com.company.product.services.timecounter.core;

import com.company.product.services.event.EventConstants;
import com.company.product.services.timecounter.core.event.SystemTimeChangeAcceptedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangedEvent;
import com.company.product.services.util.logging.Alerter;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Tells when the system clock was set to another time. The clock is compared with the time that
 * passed by the monotonic timer since the last check; a difference beyond the tolerance counts as
 * a change, which stays reported until it is accepted. Savepoint removal waits while a change is
 * reported, so that retention does not act on a wrong clock.
 */
@Service
public class TimeCounterService {

    /**
     * A larger difference between the clock and the passed time is a change of the clock.
     */
    static final long TOLERANCE_MILLIS = TimeUnit.MINUTES.toMillis(10);

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private final Object lock = new Object();
    private long lastWallMillis = System.currentTimeMillis();
    private long lastNanos = System.nanoTime();
    private boolean changed;

    /**
     * Compares the clock with the time passed since the last check and raises the change event
     * when they differ beyond the tolerance.
     */
    public void check() {
        long expectedMillis;
        long actualMillis;
        synchronized (lock) {
            long nanos = System.nanoTime();
            actualMillis = System.currentTimeMillis();
            expectedMillis = lastWallMillis + TimeUnit.NANOSECONDS.toMillis(nanos - lastNanos);
            lastWallMillis = actualMillis;
            lastNanos = nanos;
            if (Math.abs(actualMillis - expectedMillis) <= TOLERANCE_MILLIS) {
                return;
            }
            changed = true;
        }
        alerter.eventWarning(EventConstants.SOURCE.DEFAULT,
                new SystemTimeChangedEvent(new DateTime(expectedMillis), new DateTime(actualMillis)));
    }

    /**
     * Whether a change of the clock was found and not yet accepted.
     */
    public boolean systemTimeChanged() {
        synchronized (lock) {
            return changed;
        }
    }

    /**
     * Takes the current clock as right from now on.
     */
    public void acceptTimeChange() {
        synchronized (lock) {
            if (!changed) {
                return;
            }
            changed = false;
        }
        alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new SystemTimeChangeAcceptedEvent());
    }
}
