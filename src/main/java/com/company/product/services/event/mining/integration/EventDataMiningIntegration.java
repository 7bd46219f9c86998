package com.company.product.services.event.mining.integration;

public interface EventDataMiningIntegration {

    Object getCountByType();

    Object getCountBySource();

    Object getCountByAlarmSeverity();

    Object getCountAlarmSeverityByAllSource();

    Object getEventIdToDismissedMap();

    Object getCountAlarmBySource();
}
