package com.company.product.services.job.summary.facade.call;

import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

/**
 * The lowest speed of each job over one day, labelled with the end of that day.
 */
@Getter
@RequiredArgsConstructor
public class JobSpeedStatisticDto {

    private final DateTime date;
    private final List<JobSpeedInfoDto> jobSpeeds;
}
