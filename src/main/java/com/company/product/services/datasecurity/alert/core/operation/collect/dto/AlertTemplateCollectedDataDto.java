/*
 * Chainable, mutable holder for one collected item: alert id, source identifier, collected
 * key-value data and collection time, passed from collectors to rule processing.
 */
package com.company.product.services.datasecurity.alert.core.operation.collect.dto;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@Accessors(chain = true)
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class AlertTemplateCollectedDataDto {
    Long alertId;
    String sourceVid;
    Map<String, String> dataMapping;
    DateTime collectedDate;
}
