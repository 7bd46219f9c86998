package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Policy rule group, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PolicyRuleGroupDto {

    private CONDITION condition;
    private Long id;
    private PolicyRuleDto[] policyRules;

    public enum CONDITION {
        ALL,
        ANY
    }
}
