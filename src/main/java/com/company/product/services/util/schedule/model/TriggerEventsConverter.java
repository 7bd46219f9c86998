package com.company.product.services.util.schedule.model;

import com.company.product.services.util.schedule.ScheduleConstants.TriggerEvent;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Stores the events that trigger a schedule as their names, separated by commas.
 */
@Converter
public class TriggerEventsConverter implements AttributeConverter<TriggerEvent[], String> {

    @Override
    public String convertToDatabaseColumn(TriggerEvent[] events) {
        return events == null ? null : Arrays.stream(events).map(Enum::name).collect(Collectors.joining(","));
    }

    @Override
    public TriggerEvent[] convertToEntityAttribute(String column) {
        return column == null ? null : column.isEmpty() ? new TriggerEvent[0]
            : Arrays.stream(column.split(",")).map(TriggerEvent::valueOf).toArray(TriggerEvent[]::new);
    }
}
