package com.company.product.api.services.event.dto;

import java.util.List;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public class AlarmsJobSnapshotDto {

    private List<AlarmJobSummaryDto> summary;
    private List<EventDto> items;
    private int warnings;
    private int errors;
    private int start;
    private int total;
    private DateTime serverTime;
    private int dismissables;

    private AlarmsJobSnapshotDto() {
    }

    /**
     * A snapshot of alarm counts per job, one summary for each job of the page.
     */
    public static AlarmsJobSnapshotDto summarySnapshot(final List<AlarmJobSummaryDto> summary, final int warnings,
                                                       final int errors, final int start, final int total,
                                                       final DateTime serverTime, final int dismissables) {
        final AlarmsJobSnapshotDto dto = counts(warnings, errors, start, total, serverTime, dismissables);
        dto.summary = summary;
        return dto;
    }

    /**
     * A snapshot of the alarms of one item.
     */
    public static AlarmsJobSnapshotDto itemSnapshot(final List<EventDto> items, final int warnings, final int errors,
                                                    final int start, final int total, final DateTime serverTime,
                                                    final int dismissables) {
        final AlarmsJobSnapshotDto dto = counts(warnings, errors, start, total, serverTime, dismissables);
        dto.items = items;
        return dto;
    }

    private static AlarmsJobSnapshotDto counts(final int warnings, final int errors, final int start, final int total,
                                               final DateTime serverTime, final int dismissables) {
        final AlarmsJobSnapshotDto dto = new AlarmsJobSnapshotDto();
        dto.warnings = warnings;
        dto.errors = errors;
        dto.start = start;
        dto.total = total;
        dto.serverTime = serverTime;
        dto.dismissables = dismissables;
        return dto;
    }
}
