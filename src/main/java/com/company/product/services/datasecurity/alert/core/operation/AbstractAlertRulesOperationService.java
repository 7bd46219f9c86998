/*
 * Base for alert-rule operation services: subclasses implement process and use the protected
 * isMatched helpers to test a collected value against an AlertRule. A numeric value is first
 * converted from its raw unit into the rule's metric unit. It is then rounded to two decimals and
 * compared with the rule's condition value. String values are tested for equality instead. Any
 * condition a helper does not handle raises FeatureNotSupportedException.
 */
package com.company.product.services.datasecurity.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.datasecurity.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.datasecurity.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractAlertRulesOperationService {

    @Autowired
    @Qualifier("AlerterMonitoring")
    protected Alerter alerter;

    public abstract AlertRulesOperationResponse process(AlertRulesOperationRequest req)
            throws AlertTemplateServiceException;

    /**
     * Treats the input as kilobytes for MB, MBS, GB and TB, and as milliseconds for HOUR; any
     * other unit returns the value unchanged.
     */
    private Double convertValueByMetricUnit(AlertRule.METRIC_UNIT metricUnit, final Double value) {
        Double numValue = value;
        switch (metricUnit) {
        case MB:
        case MBS:
            numValue = this.convertKByteToMB(numValue);
            break;
        case GB:
            numValue = this.convertKByteToGB(numValue);
            break;
        case TB:
            numValue = this.convertKByteToTB(numValue);
            break;
        case HOUR:
            numValue = this.convertMillisecondToHour(numValue);
            break;
        default:
            break;
        }

        return numValue;
    }

    private Double convertKByteToMB(final Double value) {
        return value / 1024;
    }

    private Double convertKByteToGB(final Double value) {
        return value / (1024 * 1024);
    }

    private Double convertKByteToTB(final Double value) {
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so the product does not
        // overflow before the division.
        return value / (1024 * 1024 * 1024);
    }

    private Double convertMillisecondToHour(final Double value) {
        Double result = value / 3600000;
        // Rounds to two decimals: 5400000 ms gives 1.5 hours, while 1000000 ms gives 0.2777... and
        // becomes 0.28.
        result = Math.round(result * 100.0) / 100.0;
        return result;
    }

    protected Boolean isMatched(
            final AlertRule rule,
            final Double dValue) {
        Double rValue = rule.getConditionVal();
        Double compareValue = convertValueByMetricUnit(rule.getMetricUnit(), dValue);
        // Rounding comes after conversion, so small values can collapse to zero: 1536 KB in GB is
        // about 0.0015 and becomes 0.0. A null dValue fails here with a NullPointerException when
        // it is unboxed.
        compareValue = Math.round(compareValue * 100.0) / 100.0;
        switch (rule.getCondition_2()) {
        case IS:
            // Exact equality on the rounded value; the threshold is not rounded, so it matches
            // only when rValue already equals the two-decimal result.
            return compareValue.doubleValue() == rValue.doubleValue();
        case ABOVE:
            return compareValue > rValue;
        case LESS_THAN:
            return compareValue < rValue;
        default:
            break;
        }
        // Reached for any condition other than IS, ABOVE or LESS_THAN, IS_NOT included.
        throw new FeatureNotSupportedException("Feature not supported");
    }

    protected Boolean isMatched(
            final AlertRule rule,
            final String sValue
    ) {
        switch (rule.getCondition_2()) {
        case IS:
            // Compares with the string form of the rule's metric unit; a null sValue throws a
            // NullPointerException.
            return sValue.equals(rule.getMetricUnit().toString());
        case IS_NOT:
            return !sValue.equals(rule.getMetricUnit().toString());
        default:
            break;
        }
        // Only IS and IS_NOT are handled here; every other condition ends in this exception.
        throw new FeatureNotSupportedException("Feature not supported");
    }

    protected void logAlertObjectPassedRules(AlertRulesOperationRequest request) {
        // The whole request is logged through its toString form as the single message argument.
        this.alerter.l7info("monitoring.alerthistory.service.data.matched.rule.request", new Object[] {
                request.toString()
        });
    }
}
