/*
 * Read-only service that gathers ransomware threat data for the repositories the caller can reach:
 * it pages through threats, counts them by scan status, and groups infected detections into daily,
 * five-day or monthly series. Each query method first resolves a list of repository IDs from the
 * backup repository service. When that list is empty it returns an empty or zero result without
 * calling the data-mining DAO. getInfectedStatisticData picks a date window for the statistic
 * type, fetches detection timestamps inside it, and passes them to handleResponse, which fills
 * every slot of the period. Any Throwable is wrapped in ThreatServiceException.
 */
package com.company.product.services.datasecurity.threat.core;

import com.company.product.api.services.datasecurity.threat.dto.InfectedStatisticDto;
import com.company.product.api.services.datasecurity.threat.dto.ScanStatusStatisticResponse;
import com.company.product.api.services.datasecurity.threat.dto.ThreatStatisticDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.datasecurity.threat.mining.ThreatDataMiningDao;
import com.company.product.services.datasecurity.threat.mining.call.GetThreatRequest;
import com.company.product.services.datasecurity.threat.mining.call.GetThreatResponse;
import com.company.product.services.datasecurity.threat.mining.dto.ThreatBasicDto;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.utils.DatetimeUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.YearMonth;
import org.joda.time.base.AbstractDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "ThreatService")
@RequiredArgsConstructor
public class ThreatService {
    private final ThreatDataMiningDao threatDataMiningDao;

    /**
     * Not final, so it is left out of the generated constructor and filled by field injection
     * instead.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * The real-time window covers today plus the six days before it, which gives seven daily
     * slots.
     */
    private static final int REAL_TIME_DAYS_RANGE = 6;
    private static final int TOTAL_MONTHS_IN_YEAR = 12;
    /**
     * These are the start days of the six buckets of last month. The last bucket runs from the
     * 26th to month end, so it spans 3 to 6 days (28-day February: 26–28; 31-day month: 26–31).
     */
    private static final List<Integer> LAST_MONTH_RANGE_START_DAYS = Arrays.asList(1, 6, 11, 16, 21, 26);

    /**
     * Uses getBackupRepositoryIdsForThreat rather than getAvailableRepoIds, so its repository set
     * can differ from the one the statistics methods use.
     */
    @Transactional(readOnly = true)
    public GetThreatResponse listThreats(GetThreatRequest request) throws ThreatServiceException {
        try {
            List<ThreatBasicDto> threats = new ArrayList<>();

            // Retrieve repository IDs eligible for threat listing
            List<Long> repoIds = backupRepositoryService.getBackupRepositoryIdsForThreat();
            // threats is still the empty list here, so the response carries a total of 0.
            if (repoIds.isEmpty()) {
                return new GetThreatResponse(threats, threats.size());
            }

            // The IDs are set on the caller's request object before both DAO calls, so the list
            // query and the count query filter on the same repositories.
            request.setAvailableAttachedRepoIds(repoIds);
            threats = threatDataMiningDao.getThreatList(request);
            // This count is returned as the total, separate from the size of the returned list.
            int count = threatDataMiningDao.countThreats(request);

            return new GetThreatResponse(threats, count);
        } catch (Throwable t) {
            throw new ThreatServiceException(t);
        }
    }

    /**
     * Expects rows of four BigInteger columns in the order infected, no threat detected, clean,
     * not scanned; a null column becomes 0. Each row overwrites the previous one, so the last row
     * wins, and zero rows leave the DTO as constructed.
     */
    @Transactional(readOnly = true)
    public ThreatStatisticDto getThreatStatisticData() throws ThreatServiceException {
        try {
            ThreatStatisticDto response = new ThreatStatisticDto();

            List<Long> repoIds = getAvailableRepoIds();
            if (repoIds.isEmpty()) {
                return response;
            }

            List<Object[]> result = threatDataMiningDao.getThreatStatisticData(repoIds);
            for (Object[] tuple : result) {
                response.setInfectedCount(tuple[0] != null ? ((BigInteger) tuple[0]).intValue() : 0);
                response.setNoThreatDetectedCount(tuple[1] != null ? ((BigInteger) tuple[1]).intValue() : 0);
                response.setCleanCount(tuple[2] != null ? ((BigInteger) tuple[2]).intValue() : 0);
                response.setNotScannedCount(tuple[3] != null ? ((BigInteger) tuple[3]).intValue() : 0);
            }

            return response;
        } catch (Throwable t) {
            throw new ThreatServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int getStatisticDataByScanStatus(SavepointRansomwareScan.SCAN_STATUS scanStatus) throws ThreatServiceException {
        try {
            // NOT_SCANNED always yields 0 without resolving repositories or querying.
            if (scanStatus == SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED) {
                return 0;
            }

            List<Long> repoIds = getAvailableRepoIds();
            if (repoIds.isEmpty()) {
                return 0;
            }

            return threatDataMiningDao.getStatisticDataByScanStatus(scanStatus, repoIds);
        } catch (Throwable t) {
            throw new ThreatServiceException(t);
        }
    }

    /**
     * Same pattern as getThreatStatisticData, but with two columns, scanned then not scanned; the
     * last row wins.
     */
    @Transactional(readOnly = true)
    public ScanStatusStatisticResponse getScanStatusStatisticData() throws ThreatServiceException {
        try {
            ScanStatusStatisticResponse response = new ScanStatusStatisticResponse();

            List<Long> repoIds = getAvailableRepoIds();
            if (repoIds.isEmpty()) {
                return response;
            }

            List<Object[]> result = threatDataMiningDao.getScanStatusStatisticData(repoIds);
            for (Object[] tuple : result) {
                response.setScannedCount(tuple[0] != null ? ((BigInteger) tuple[0]).intValue() : 0);
                response.setNotScannedCount(tuple[1] != null ? ((BigInteger) tuple[1]).intValue() : 0);
            }

            return response;
        } catch (Throwable t) {
            throw new ThreatServiceException(t);
        }
    }

    /**
     * Retrieves infected statistic data.
     *
     * @param type the type of the statistic period: REAL_TIME, LAST_MONTH, LAST_YEAR
     * @throws ThreatServiceException when an error occurs
     */
    @Transactional(readOnly = true)
    public List<InfectedStatisticDto> getInfectedStatisticData(CommonConstants.INFECTED_STATISTIC_TYPE type) throws ThreatServiceException {
        try {
            // now is captured once and passed to handleResponse, so the REAL_TIME window and its
            // seven day slots are computed from the same instant.
            DateTime now = DateTime.now();
            DateTime fromDate;
            DateTime toDate;

            switch (type) {
                case REAL_TIME:
                    /* Range => [start of (today - 6 days), now] */
                    fromDate = now.minusDays(REAL_TIME_DAYS_RANGE).withTimeAtStartOfDay();
                    // The upper bound is the current instant, not end of day; at 14:30 on the 10th
                    // the window runs from the 4th at 00:00 to the 10th at 14:30.
                    toDate = now;
                    break;
                case LAST_MONTH:
                    /* Range => [start of last month, end of last month] */
                    LocalDate firstDayOfLastMonth = YearMonth.now().minusMonths(1).toLocalDate(1);
                    fromDate = firstDayOfLastMonth.toDateTimeAtStartOfDay();
                    // withMaximumValue picks the month's last day (the 28th for February in a
                    // non-leap year), and the time comes from DatetimeUtils.END_OF_DAY.
                    toDate = firstDayOfLastMonth.dayOfMonth().withMaximumValue().toDateTime(DatetimeUtils.END_OF_DAY);
                    break;
                case LAST_YEAR:
                    /* Range => [start of last year, end of last year] */
                    int lastYear = now.getYear() - 1;
                    fromDate = new LocalDate(lastYear, 1, 1).toDateTimeAtStartOfDay();
                    toDate = new LocalDate(lastYear, 12, 31).toDateTime(DatetimeUtils.END_OF_DAY);
                    break;
                default:
                    // This exception is also caught below and rethrown as ThreatServiceException.
                    throw new FeatureNotSupportedException();
            }

            List<Long> repoIds = getAvailableRepoIds();
            // With no repositories the DAO is skipped, but handleResponse still returns a complete
            // series of zero counts.
            List<DateTime> result = repoIds.isEmpty() ?  Collections.emptyList() : threatDataMiningDao.getInfectedStatisticTrackingData(fromDate, toDate, repoIds);

            return handleResponse(type, result, now);
        } catch (Throwable t) {
            throw new ThreatServiceException(t);
        }
    }

    /**
     * Builds the response returned to the UI: one entry per day, per five-day range
     * or per month of the period, each with its infected count (zero when none).
     *
     * @param type          the type of the statistic period: REAL_TIME, LAST_MONTH, LAST_YEAR
     * @param infectedDates the list of DateTime
     * @param now           {@link DateTime#now()}
     * @return the list of {@link InfectedStatisticDto}
     */
    private List<InfectedStatisticDto> handleResponse(CommonConstants.INFECTED_STATISTIC_TYPE type, List<DateTime> infectedDates, DateTime now) {
        List<InfectedStatisticDto> result = new ArrayList<>();
        switch (type) {
            case REAL_TIME:
                // Keys are LocalDate values, so lookups in getInfectedCount must also pass a
                // LocalDate; a key of another type would always fall back to 0.
                Map<Object, Long> groupedDates = infectedDates.stream()
                        .collect(Collectors.groupingBy(DateTime::toLocalDate, Collectors.counting()));
                // Counting i down from 6 to 0 orders the entries oldest first, ending with today.
                for (int i = REAL_TIME_DAYS_RANGE; i >= 0; i--) {
                    LocalDate localDate = now.minusDays(i).toLocalDate();
                    InfectedStatisticDto infectedStatisticDto = new InfectedStatisticDto()
                            .setDate(localDate)
                            .setInfectedCount(getInfectedCount(groupedDates, localDate));
                    result.add(infectedStatisticDto);
                }
                break;
            case LAST_MONTH:
                Map<Object, Long> groupedRangeDates = infectedDates.stream()
                        .collect(Collectors.groupingBy(dateTime -> getRangeStartDate(dateTime.toLocalDate()), Collectors.counting()));
                YearMonth lastMonth = YearMonth.now().minusMonths(1);
                for (Integer lastMonthRangeStartDay : LAST_MONTH_RANGE_START_DAYS) {
                    // Builds the same bucket start dates for last month so the lookups match the
                    // grouping keys.
                    LocalDate localDate = lastMonth.toLocalDate(lastMonthRangeStartDay);
                    InfectedStatisticDto infectedStatisticDto = new InfectedStatisticDto()
                            .setDate(localDate)
                            .setInfectedCount(getInfectedCount(groupedRangeDates, localDate));
                    result.add(infectedStatisticDto);
                }
                break;
            case LAST_YEAR:
                Map<Object, Long> groupedByMonth = infectedDates.stream()
                        .collect(Collectors.groupingBy(AbstractDateTime::getMonthOfYear, Collectors.counting()));
                YearMonth lastYear = YearMonth.now().minusYears(1);
                for (int i = 1; i <= TOTAL_MONTHS_IN_YEAR; i++) {
                    InfectedStatisticDto infectedStatisticDto = new InfectedStatisticDto()
                            .setDate(lastYear.withMonthOfYear(i).toLocalDate(1))
                            .setInfectedCount(getInfectedCount(groupedByMonth, i));
                    result.add(infectedStatisticDto);
                }
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return result;
    }

    /**
     * Returns 0 for slots with no detections; matching depends on the key having the same type as
     * the map's keys.
     */
    private Long getInfectedCount(Map<Object, Long> grouped, Object key) {
        return grouped.getOrDefault(key, (long) 0);
    }

    /**
     * Maps days 1–5 to 1, 6–10 to 6, and so on up to 26 and later to 26, keeping year and month;
     * the 13th maps to the 11th.
     */
    private LocalDate getRangeStartDate(LocalDate date) {
        int startDay;
        int day = date.getDayOfMonth();
        if (day <= 5) {
            startDay = LAST_MONTH_RANGE_START_DAYS.get(0);
        } else if (day <= 10) {
            startDay = LAST_MONTH_RANGE_START_DAYS.get(1);
        } else if (day <= 15) {
            startDay = LAST_MONTH_RANGE_START_DAYS.get(2);
        } else if (day <= 20) {
            startDay = LAST_MONTH_RANGE_START_DAYS.get(3);
        } else if (day <= 25) {
            startDay = LAST_MONTH_RANGE_START_DAYS.get(4);
        } else {
            startDay = LAST_MONTH_RANGE_START_DAYS.get(5);
        }
        return date.withDayOfMonth(startDay);
    }

    /**
     * Used by the statistics methods, while listThreats takes its IDs from
     * getBackupRepositoryIdsForThreat.
     */
    private List<Long> getAvailableRepoIds() throws RepositoryServiceException {
        return backupRepositoryService.getAvailableAttachedRepositories().stream()
                .map(BackupRepository::getId)
                .collect(Collectors.toList());
    }
}
