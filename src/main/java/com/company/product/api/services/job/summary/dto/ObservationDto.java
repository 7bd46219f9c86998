package com.company.product.api.services.job.summary.dto;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * One point of a job's data transfer or speed chart: when it was taken, its value and, for data
 * transfer, the value after compression, with the number of events and samples behind the point.
 */
@Getter
public class ObservationDto {

    private final DateTime time;
    private final long value;
    private final Long compressedValue;
    private final Integer events;
    private final Integer sampleCount;
    private final Long id;

    public ObservationDto(DateTime time, long value) {
        this(time, value, null, null, null, null);
    }

    public ObservationDto(DateTime time, long value, long compressedValue) {
        this(time, value, (Long) compressedValue, null, null, null);
    }

    public ObservationDto(DateTime time, long value, Integer events, Integer sampleCount, Long id) {
        this(time, value, null, events, sampleCount, id);
    }

    public ObservationDto(DateTime time, long value, Long compressedValue, Integer events, Integer sampleCount,
                          Long id) {
        this.time = time;
        this.value = value;
        this.compressedValue = compressedValue;
        this.events = events;
        this.sampleCount = sampleCount;
        this.id = id;
    }
}
