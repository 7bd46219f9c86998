package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.rule;

import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationResponse;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.datasecurity.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.datasecurity.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.datasecurity.alert.core.operation.AbstractAlertRulesOperationService;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Checks the data collected of a VMware item against the rules of its alert template: the item
 * matches when every rule finds its metric in the data and the value meets the rule. State units
 * (power state, not responding) are compared as text, the others as numbers.
 */
@Service
public class VmwareAlertRulesOperationService extends AbstractAlertRulesOperationService {

    private static final Set<AlertRule.METRIC_UNIT> STATE_UNITS = EnumSet.of(AlertRule.METRIC_UNIT.POWERED_ON,
            AlertRule.METRIC_UNIT.POWERED_OFF, AlertRule.METRIC_UNIT.SUSPENDED, AlertRule.METRIC_UNIT.NOT_RESPONDING);

    @Override
    public AlertRulesOperationResponse process(AlertRulesOperationRequest req) throws AlertTemplateServiceException {
        try {
            VmwareAlertRulesOperationRequest request = (VmwareAlertRulesOperationRequest) req;
            VmwareAlertRulesOperationResponse response = new VmwareAlertRulesOperationResponse();
            Map<String, String> data = request.getCollectedData().getDataMapping();
            if (data == null || request.getRules() == null || request.getRules().isEmpty()) {
                return response.setMatched(false);
            }
            for (AlertRule rule : request.getRules()) {
                String value = data.get(rule.getMetric().name());
                if (value == null) {
                    return response.setMatched(false);
                }
                boolean matched = STATE_UNITS.contains(rule.getMetricUnit()) ? isMatched(rule, value)
                        : isMatched(rule, Double.valueOf(value));
                if (!matched) {
                    return response.setMatched(false);
                }
                response.getMatchedValues().add(rule.getMetric().name() + " " + rule.getCondition_2() + " "
                        + (rule.getConditionVal() == null ? "" : rule.getConditionVal() + " ") + rule.getMetricUnit() + ": " + value);
            }
            logAlertObjectPassedRules(request);
            return response.setMatched(true);
        } catch (Throwable t) {
            throw new AlertTemplateServiceException(t);
        }
    }
}
