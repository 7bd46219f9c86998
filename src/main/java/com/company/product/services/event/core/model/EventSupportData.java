package com.company.product.services.event.core.model;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * What a support bundle tells about the events: how many there are by type and by source, and the
 * alarms not dismissed yet.
 */
@Getter
@RequiredArgsConstructor
public class EventSupportData {

    private final List<Object[]> countByType;
    private final List<Object[]> countBySource;
    private final List<Event> undismissedAlarms;
}
