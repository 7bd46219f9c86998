package com.company.product.services.job.jobStatistics.model;

import java.util.List;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobSummaryObservation {

    private DateTime target;

    private Long dataTransferredUncompressed;

    private Long dataTransferred;

    private Integer events;

    private Integer sampleCount;

    private Long id;

    private Long speed;

    private List<com.company.product.services.job.jobStatistics.model.JobDataCopyReport> jobDataCopyReports;

    private Long duration;
}
