package com.company.product.services.savepoint.core;

import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * Moves savepoints from a job's day, week, month and year counts to expiration dates: the savepoint
 * that represents a period is kept for as many periods as the count says.
 */
@Service
public class SavepointRetentionMigrateService {

    /**
     * The period a savepoint represents.
     */
    public enum BucketUnit {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    /**
     * The latest savepoint of each period; with full and incremental savepoints, the latest full one
     * of the period when there is one.
     */
    public List<DateTime> findBucketRepresentatives(Map<DateTime, Savepoint> savepoints, boolean hasFullIncremental, BucketUnit unit) {
        Map<DateTime, Savepoint> latestOfBucket = new LinkedHashMap<>();
        for (Savepoint savepoint : new TreeMap<>(savepoints).values()) {
            DateTime bucket = bucketOf(savepoint.getCreated(), unit);
            Savepoint current = latestOfBucket.get(bucket);
            boolean preferred = !hasFullIncremental || savepoint.getType() == Savepoint.TYPE.FULL
                    || current == null || current.getType() != Savepoint.TYPE.FULL;
            if (preferred) {
                latestOfBucket.put(bucket, savepoint);
            }
        }
        List<DateTime> result = new ArrayList<>();
        latestOfBucket.values().forEach(savepoint -> result.add(savepoint.getCreated()));
        return result;
    }

    /**
     * The expiration date of each savepoint that represents a period: the latest of the dates its
     * periods give.
     */
    public CalculateExpiredDateResponse calculateExpirationDate(CalculateExpiredDateRequest request) {
        Map<DateTime, DateTime> expired = new HashMap<>();
        boolean fullIncremental = Boolean.TRUE.equals(request.getHasFullIncrementalSavepoint());
        add(expired, request.getSavepointMap(), fullIncremental, BucketUnit.DAYS, request.getDays());
        add(expired, request.getSavepointMap(), fullIncremental, BucketUnit.WEEKS, request.getWeeks());
        add(expired, request.getSavepointMap(), fullIncremental, BucketUnit.MONTHS, request.getMonths());
        add(expired, request.getSavepointMap(), fullIncremental, BucketUnit.YEARS, request.getYears());
        return new CalculateExpiredDateResponse().setExpiredMap(expired);
    }

    private void add(Map<DateTime, DateTime> expired, Map<DateTime, Savepoint> savepoints, boolean fullIncremental, BucketUnit unit, Integer count) {
        if (count == null || count <= 0) {
            return;
        }
        for (DateTime created : findBucketRepresentatives(savepoints, fullIncremental, unit)) {
            DateTime date = plus(created, unit, count);
            expired.merge(created, date, (a, b) -> a.isAfter(b) ? a : b);
        }
    }

    private static DateTime bucketOf(DateTime created, BucketUnit unit) {
        DateTime day = created.withTimeAtStartOfDay();
        return switch (unit) {
            case DAYS -> day;
            case WEEKS -> day.withDayOfWeek(1);
            case MONTHS -> day.withDayOfMonth(1);
            case YEARS -> day.withDayOfYear(1);
        };
    }

    private static DateTime plus(DateTime created, BucketUnit unit, int count) {
        return switch (unit) {
            case DAYS -> created.plusDays(count);
            case WEEKS -> created.plusWeeks(count);
            case MONTHS -> created.plusMonths(count);
            case YEARS -> created.plusYears(count);
        };
    }
}
