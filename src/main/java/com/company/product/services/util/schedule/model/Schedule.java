package com.company.product.services.util.schedule.model;

import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerEvent;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerRunType;

import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * When something runs: once a day or on some weekdays at a start time, weekly, monthly, yearly,
 * every so many seconds to days, or after another job (trigger). The uuid identifies the schedule
 * in the schedule service and in the task executor. A schedule may be silent (its runs are not
 * logged), may run at once when added, and may run only once.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Schedule {

    private String uuid;
    private String name;
    private ScheduleType type;
    /**
     * The weekdays the schedule runs on, as a mask of ScheduleConstants.DAY_MASK bits.
     */
    private Integer on;
    private Integer every;
    private EveryType everyType;
    private Time startTime;
    private Time endTime;
    private String timezone;
    private DateTime effectiveDate;
    /**
     * Periodic runs are counted from this time; with none, from when the schedule is added.
     */
    private DateTime referenceTime;
    private MonthlyEveryType monthlyEveryType;
    private Integer dayOfMonth;
    private Integer dayOfWeek;
    private Integer month;
    private TriggerRunType triggerRunType;
    private TriggerEvent[] triggerEvents;
    private String triggerItem;
    private String triggerItemSchedule;

    private boolean silent;
    private boolean runNow;
    private boolean runOnce;
    private boolean calculateFromNow;

    public static Schedule createPeriodical(UUID uuid, String name, EveryType everyType, int every, DateTime referenceTime) {
        return createPeriodical(uuid == null ? null : uuid.toString(), name, everyType, every, referenceTime);
    }

    public static Schedule createPeriodical(String uuid, String name, EveryType everyType, int every, DateTime referenceTime) {
        return new Schedule()
            .setUuid(uuid == null ? UUID.randomUUID().toString() : uuid)
            .setName(name)
            .setType(ScheduleType.PERIODICALLY)
            .setEveryType(everyType)
            .setEvery(every)
            .setOn(ScheduleConstants.ALL_DAYS)
            .setReferenceTime(referenceTime);
    }

    /**
     * A periodic schedule that starts from its effective date, within a window from the start
     * time, in the given time zone.
     */
    public static Schedule createPeriodical(String uuid, String name, EveryType everyType, Integer every, DateTime referenceTime,
                                            DateTime effectiveDate, Time startTime, String timezone) {
        return createPeriodical(uuid, name, everyType, every == null ? 1 : every, referenceTime)
            .setEffectiveDateRaw(effectiveDate)
            .setStartTime(startTime)
            .setTimezone(timezone);
    }

    /**
     * A periodic schedule whose uuid is derived from its name, so that the same name always names
     * the same schedule.
     */
    public static Schedule createPeriodical(String name, EveryType everyType, int every) {
        String uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        return createPeriodical(uuid, name, everyType, every, null);
    }

    /**
     * A daily schedule whose uuid is derived from its name.
     */
    public static Schedule createDaily(String name, Time startTime, Time endTime, String timezone, Integer on, DateTime referenceTime) {
        String uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        return createDaily(uuid, name, startTime, endTime, timezone, on, referenceTime);
    }

    public static Schedule createDaily(String uuid, String name, Time startTime, Time endTime, String timezone, Integer on, DateTime referenceTime) {
        return createDaily(uuid, name, startTime, endTime, timezone, on, referenceTime, null);
    }

    public static Schedule createDaily(String uuid, String name, Time startTime, Time endTime, String timezone, Integer on, DateTime referenceTime, DateTime effectiveDate) {
        return new Schedule()
            .setUuid(uuid == null ? UUID.randomUUID().toString() : uuid)
            .setName(name)
            .setType(ScheduleType.DAILY)
            .setStartTime(startTime)
            .setEndTime(endTime)
            .setTimezone(timezone)
            .setOn(on)
            .setEvery(1)
            .setReferenceTime(referenceTime)
            .setEffectiveDateRaw(effectiveDate);
    }

    public static Schedule clone(Schedule source) {
        if (source == null) {
            return null;
        }
        return new Schedule()
            .setUuid(source.uuid)
            .setName(source.name)
            .setType(source.type)
            .setOn(source.on)
            .setEvery(source.every)
            .setEveryType(source.everyType)
            .setStartTime(source.startTime == null ? null : new Time(source.startTime.getTime()))
            .setEndTime(source.endTime == null ? null : new Time(source.endTime.getTime()))
            .setTimezone(source.timezone)
            .setEffectiveDateRaw(source.effectiveDate)
            .setReferenceTime(source.referenceTime)
            .setMonthlyEveryType(source.monthlyEveryType)
            .setDayOfMonth(source.dayOfMonth)
            .setDayOfWeek(source.dayOfWeek)
            .setMonth(source.month)
            .setTriggerRunType(source.triggerRunType)
            .setTriggerEvents(source.triggerEvents == null ? null : source.triggerEvents.clone())
            .setTriggerItem(source.triggerItem)
            .setTriggerItemSchedule(source.triggerItemSchedule)
            .setSilent(source.silent)
            .setRunNow(source.runNow)
            .setRunOnce(source.runOnce)
            .setCalculateFromNow(source.calculateFromNow);
    }

    /**
     * Runs are not logged.
     */
    public Schedule beSilent() {
        this.silent = true;
        return this;
    }

    /**
     * The first run happens as soon as the schedule is added.
     */
    public Schedule runNow() {
        this.runNow = true;
        return this;
    }

    /**
     * The schedule is dropped after its first run.
     */
    public Schedule runOnce() {
        this.runOnce = true;
        return this;
    }

    /**
     * Periodic runs are counted from when the schedule is added, whatever its reference time.
     */
    public Schedule calculateFromNow() {
        this.calculateFromNow = true;
        return this;
    }

    /**
     * The start of the daily window, as "HH:mm" or "HH:mm:ss".
     */
    public Schedule setStartTime(String startTime) {
        this.startTime = startTime == null ? null : Time.valueOf(java.time.LocalTime.parse(startTime));
        return this;
    }

    public Schedule setStartTime(Time startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * The end of the daily window, as "HH:mm" or "HH:mm:ss".
     */
    public Schedule setEndTime(String endTime) {
        this.endTime = endTime == null ? null : Time.valueOf(java.time.LocalTime.parse(endTime));
        return this;
    }

    public Schedule setEndTime(Time endTime) {
        this.endTime = endTime;
        return this;
    }

    /**
     * The effective date cut to whole minutes.
     */
    public Schedule setEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate == null ? null : effectiveDate.withSecondOfMinute(0).withMillisOfSecond(0);
        return this;
    }

    public Schedule setEffectiveDateRaw(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
        return this;
    }

    /**
     * The schedule's time zone id, or the server's when it has none.
     */
    public String resolveTimezone() {
        if (timezone != null && !timezone.isEmpty()) {
            try {
                return DateTimeZone.forID(timezone).getID();
            } catch (IllegalArgumentException e) {
                // an unknown zone falls back to the server's
            }
        }
        return DateTimeZone.getDefault().getID();
    }

    public boolean isPeriodic() {
        return type == ScheduleType.PERIODICALLY;
    }

    public boolean isTrigger() {
        return type == ScheduleType.TRIGGER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Schedule)) {
            return false;
        }
        Schedule other = (Schedule) o;
        return silent == other.silent
            && runNow == other.runNow
            && runOnce == other.runOnce
            && calculateFromNow == other.calculateFromNow
            && Objects.equals(uuid, other.uuid)
            && Objects.equals(name, other.name)
            && type == other.type
            && Objects.equals(on, other.on)
            && Objects.equals(every, other.every)
            && everyType == other.everyType
            && Objects.equals(startTime, other.startTime)
            && Objects.equals(endTime, other.endTime)
            && Objects.equals(timezone, other.timezone)
            && sameInstant(effectiveDate, other.effectiveDate)
            && sameInstant(referenceTime, other.referenceTime)
            && monthlyEveryType == other.monthlyEveryType
            && Objects.equals(dayOfMonth, other.dayOfMonth)
            && Objects.equals(dayOfWeek, other.dayOfWeek)
            && Objects.equals(month, other.month)
            && triggerRunType == other.triggerRunType
            && Arrays.equals(triggerEvents, other.triggerEvents)
            && Objects.equals(triggerItem, other.triggerItem)
            && Objects.equals(triggerItemSchedule, other.triggerItemSchedule);
    }

    private static boolean sameInstant(DateTime a, DateTime b) {
        return a == null ? b == null : b != null && a.getMillis() == b.getMillis();
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name, type, on, every, everyType, startTime, endTime, timezone, monthlyEveryType, dayOfMonth, dayOfWeek, month);
    }

    @Override
    public String toString() {
        return "Schedule{" + name + " (" + uuid + "), type=" + type + ", on=" + on + ", every=" + every + " " + everyType
            + ", start=" + startTime + ", end=" + endTime + ", tz=" + timezone + ", effective=" + effectiveDate + ", reference=" + referenceTime
            + (runOnce ? ", once" : "") + (runNow ? ", now" : "") + "}";
    }
}
