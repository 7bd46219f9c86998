package com.company.product.services.job.summary.facade.util;

import com.company.product.api.services.job.summary.dto.ObservationDto;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

/**
 * Adds up the daily observations of the jobs of a group for the group's charts: one point per day,
 * keyed by the day's start in milliseconds.
 */
@Service
public class GroupChartCalculationService {

    /**
     * The points built so far: data transferred and average speed per day.
     */
    @Getter
    @RequiredArgsConstructor
    public static class CalculationContext {

        private final Map<Long, ObservationDto> processedData;
        private final Map<Long, ObservationDto> processSpeed;
        private final DateTimeZone clientZone;
    }

    /**
     * Adds the observations of one job to the points: data transferred is summed, speeds of the
     * same day are summed as the jobs run side by side.
     */
    public void aggregate(CalculationContext context, List<JobSummaryObservation> observations) {
        for (JobSummaryObservation observation : observations) {
            DateTime day = observation.getTarget().withZone(context.getClientZone()).withTimeAtStartOfDay();
            long key = day.getMillis();
            long uncompressed = observation.getDataTransferredUncompressed() == null ? 0L : observation.getDataTransferredUncompressed();
            long transferred = observation.getDataTransferred() == null ? 0L : observation.getDataTransferred();
            long speed = observation.getSpeed() == null ? 0L : observation.getSpeed();
            ObservationDto data = context.getProcessedData().get(key);
            ObservationDto speedPoint = context.getProcessSpeed().get(key);
            context.getProcessedData().put(key, new ObservationDto(day, uncompressed + (data == null ? 0L : data.getValue()),
                    transferred + (data == null || data.getCompressedValue() == null ? 0L : data.getCompressedValue())));
            context.getProcessSpeed().put(key, new ObservationDto(day, speed + (speedPoint == null ? 0L : speedPoint.getValue())));
        }
    }
}
