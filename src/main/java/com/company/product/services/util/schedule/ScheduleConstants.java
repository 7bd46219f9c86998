package com.company.product.services.util.schedule;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

public final class ScheduleConstants {

    private ScheduleConstants() {
    }

    public enum ScheduleType {
        NONE,
        DAILY,
        WEEKLY,
        MONTHLY,
        YEARLY,
        PERIODICALLY,
        TRIGGER
    }

    /**
     * The schedule types that have a next run computed from the calendar; NONE and TRIGGER have
     * none.
     */
    public static final Set<ScheduleType> HAVE_NEXT_RUN = Collections.unmodifiableSet(EnumSet.of(
        ScheduleType.DAILY, ScheduleType.WEEKLY, ScheduleType.MONTHLY, ScheduleType.YEARLY, ScheduleType.PERIODICALLY));

    /**
     * The unit of "every" in a periodic schedule or of a trigger delay.
     */
    public enum EveryType {
        SECOND,
        MINUTE,
        HOUR,
        DAY,
        WEEK,
        MONTH
    }

    /**
     * Which occurrence of the weekday in the month a monthly or yearly schedule runs on; DAY means
     * the fixed day of the month.
     */
    public enum MonthlyEveryType {
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST,
        DAY
    }

    /**
     * How a trigger schedule starts its run once the triggering job ended.
     */
    public enum TriggerRunType {
        IMMEDIATELY,
        DELAYED
    }

    /**
     * The end state of the triggering job that starts a trigger schedule.
     */
    public enum TriggerEvent {
        RUN_SUCCESS,
        RUN_FAILURE,
        RUN_STOP
    }

    public enum FIRST_DAY_OF_WEEK {
        SUNDAY,
        MONDAY
    }

    /**
     * The bits of the days of the week in a schedule's "on" mask, Monday first; 127 means every
     * day. The declaration order follows the weekday numbers 1 (Monday) to 7 (Sunday).
     */
    public enum DAY_MASK {
        MONDAY(1),
        TUESDAY(2),
        WEDNESDAY(4),
        THURSDAY(8),
        FRIDAY(16),
        SATURDAY(32),
        SUNDAY(64);

        @Getter
        private final int value;

        DAY_MASK(int value) {
            this.value = value;
        }

        /**
         * The mask bit of a weekday numbered 1 (Monday) to 7 (Sunday), as Joda numbers them.
         */
        public static int of(int dayOfWeek) {
            return values()[dayOfWeek - 1].value;
        }
    }

    public static final int ALL_DAYS = 127;
}
