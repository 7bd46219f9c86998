package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.services.datasecurity.alert.core.call.AlertRulesOperationResponse;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether the item met all the rules, and for each rule the value it was found with.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareAlertRulesOperationResponse implements AlertRulesOperationResponse {
    private boolean matched;
    private List<String> matchedValues = new ArrayList<>();
}
