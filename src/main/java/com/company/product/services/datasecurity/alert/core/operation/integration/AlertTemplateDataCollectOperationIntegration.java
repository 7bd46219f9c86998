/*
 * Contract for a collector polled by the periodic alert-template task; collect returns items to
 * check against rules or throws AlertTemplateServiceException.
 */
package com.company.product.services.datasecurity.alert.core.operation.integration;

import com.company.product.services.datasecurity.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.List;

public interface AlertTemplateDataCollectOperationIntegration {
    List<AlertTemplateCollectedDataDto> collect() throws AlertTemplateServiceException;
}
