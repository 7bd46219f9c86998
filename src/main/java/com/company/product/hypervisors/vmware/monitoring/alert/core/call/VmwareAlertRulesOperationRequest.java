package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.datasecurity.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks whether the data collected of one item meets all the rules of its alert template.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VmwareAlertRulesOperationRequest implements AlertRulesOperationRequest {
    private List<AlertRule> rules;
    private AlertTemplateCollectedDataDto collectedData;
}
