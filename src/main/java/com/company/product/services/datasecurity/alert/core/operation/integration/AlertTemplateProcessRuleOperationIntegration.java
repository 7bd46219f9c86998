/*
 * Contract for applying alert-template rules to a batch of collected items; failure is reported
 * through AlertTemplateServiceException, not a return value.
 */
package com.company.product.services.datasecurity.alert.core.operation.integration;

import com.company.product.services.datasecurity.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.List;

public interface AlertTemplateProcessRuleOperationIntegration {
    void process(List<AlertTemplateCollectedDataDto> alertTemplateCollectedDataDtos) throws AlertTemplateServiceException;
}
