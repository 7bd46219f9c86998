package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The schedule service: each tenant's schedules are kept in a holder; a timer thread calls
 * doNextRuns every second, which runs the due schedules of every tenant. A due schedule's
 * callback is called and its next run worked out; a run-once schedule is then dropped. Runs
 * missed while the server was busy are counted as skipped and not made up.
 */
public abstract class AbstractScheduleService implements ScheduleService {

    static final long TICK_MILLIS = 1000L;

    protected final Object LOCK = new Object();

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected ScheduleCalculationService scheduleCalculationService;

    private volatile boolean allDisabled;
    private final Set<String> enabledWhileDisabled = Collections.synchronizedSet(new HashSet<>());
    private ScheduledExecutorService timer;

    /**
     * The schedules of one tenant, by uuid, in the order added.
     */
    public static class ScheduleHolder {
        private final AbstractScheduleService service;
        private final Map<String, ScheduleMetadata> uuidToSchedule = new LinkedHashMap<>();

        public ScheduleHolder(AbstractScheduleService service) {
            this.service = service;
        }

        public Map<String, ScheduleMetadata> getUuidToSchedule() {
            return uuidToSchedule;
        }

        public AbstractScheduleService getService() {
            return service;
        }
    }

    protected abstract ScheduleHolder getScheduleHolder(String tid);

    protected abstract ScheduleHolder getScheduleHolder();

    /**
     * Runs the due schedules of all tenants.
     */
    public abstract void doNextRuns();

    /**
     * Starts the timer; later calls do nothing.
     */
    protected synchronized void initialize() {
        if (timer != null) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "schedule-timer");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(() -> {
            try {
                doNextRuns();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    protected synchronized void shutdownTimer() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    @Override
    public void add(Schedule schedule, AccountInfo accountInfo, ScheduleCallback callback) {
        ScheduleMetadata metadata = new ScheduleMetadata(schedule, accountInfo, callback);
        DateTime now = DatetimeUtils.getCurrentDatetime();
        DateTime nextRun;
        synchronized (LOCK) {
            nextRun = schedule.isRunNow()
                ? now.withZone(DateTimeZone.forID(schedule.resolveTimezone()))
                : calculateNextRun(schedule, now);
            metadata.setNextRunTz(nextRun);
            getScheduleHolder().getUuidToSchedule().put(schedule.getUuid(), metadata);
        }
        if (!schedule.isSilent()) {
            alerter.l7info("services.schedule.added", schedule.getName(), String.valueOf(nextRun));
        }
        notifyNextRun(metadata);
    }

    private DateTime calculateNextRun(Schedule schedule, DateTime now) {
        DateTime reference = schedule.isCalculateFromNow() || schedule.getReferenceTime() == null ? now : schedule.getReferenceTime();
        return scheduleCalculationService.getNextRunDate(schedule, now, reference);
    }

    private void notifyNextRun(ScheduleMetadata metadata) {
        try {
            metadata.getCallback().onNextRunDateDetermined(metadata.getNextRunTz());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void remove(String uuid) {
        if (uuid == null) {
            return;
        }
        synchronized (LOCK) {
            getScheduleHolder().getUuidToSchedule().remove(uuid);
        }
    }

    @Override
    public void remove(Collection<String> uuids) {
        synchronized (LOCK) {
            for (String uuid : uuids) {
                remove(uuid);
            }
        }
    }

    @Override
    public Schedule get(String uuid) {
        synchronized (LOCK) {
            ScheduleMetadata metadata = getScheduleHolder().getUuidToSchedule().get(uuid);
            return metadata == null ? null : metadata.getSchedule();
        }
    }

    @Override
    public void disableAll() {
        enabledWhileDisabled.clear();
        allDisabled = true;
    }

    @Override
    public void enable(Collection<String> uuids) {
        enabledWhileDisabled.addAll(uuids);
    }

    @Override
    public void enableAll() {
        allDisabled = false;
        enabledWhileDisabled.clear();
    }

    @Override
    public int getJobScheduleInQueueCount(String uuidPrefix) {
        synchronized (LOCK) {
            int count = 0;
            for (String uuid : getScheduleHolder().getUuidToSchedule().keySet()) {
                if (uuid != null && uuid.startsWith(uuidPrefix)) {
                    count++;
                }
            }
            return count;
        }
    }

    private boolean isEnabled(Schedule schedule) {
        return !allDisabled || enabledWhileDisabled.contains(schedule.getUuid());
    }

    /**
     * Runs the current tenant's due schedules; called under LOCK.
     */
    protected void runSchedules(DateTime now) {
        ScheduleHolder holder = getScheduleHolder();
        List<ScheduleMetadata> due = new ArrayList<>();
        for (ScheduleMetadata metadata : holder.getUuidToSchedule().values()) {
            DateTime nextRun = metadata.getNextRunTz();
            if (nextRun != null && !nextRun.isAfter(now)) {
                due.add(metadata);
            }
        }

        for (ScheduleMetadata metadata : due) {
            Schedule schedule = metadata.getSchedule();
            if (isEnabled(schedule)) {
                metadata.incRunCount();
                if (!schedule.isSilent()) {
                    alerter.l7info("services.schedule.run", schedule.getName(), MultitenancyInfoService.getTenantIdentifier());
                }
                try {
                    metadata.getCallback().execute(getDeadline(schedule, now));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            } else {
                metadata.incSkipCount();
            }

            if (schedule.isRunOnce()) {
                holder.getUuidToSchedule().remove(schedule.getUuid(), metadata);
                continue;
            }

            DateTime next = scheduleCalculationService.getNextRunDate(schedule, metadata.getNextRunTz(),
                schedule.getReferenceTime() == null || schedule.isCalculateFromNow() ? metadata.getNextRunTz() : schedule.getReferenceTime());
            // runs missed meanwhile are skipped, not made up
            while (next != null && !next.isAfter(now)) {
                metadata.incSkipCount();
                next = scheduleCalculationService.getNextRunDate(schedule, next, next);
            }
            metadata.setNextRunTz(next);
            notifyNextRun(metadata);
        }
    }

    /**
     * The end of the run's window today, when the schedule has an end time.
     */
    private DateTime getDeadline(Schedule schedule, DateTime now) {
        if (schedule.getEndTime() == null) {
            return null;
        }
        DateTimeZone tz = DateTimeZone.forID(schedule.resolveTimezone());
        DateTime nowTz = now.withZone(tz);
        DateTime deadline = nowTz.toLocalDate().toDateTime(org.joda.time.LocalTime.fromDateFields(schedule.getEndTime()), tz);
        return deadline.isAfter(nowTz) ? deadline : deadline.plusDays(1);
    }
}
