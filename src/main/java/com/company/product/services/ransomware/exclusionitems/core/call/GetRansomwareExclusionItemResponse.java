/*
 * Carries the result of reading the ransomware exclusion list: container and object DTO arrays,
 * the policy rule group that applies to them, and the excluded VIDs as plain strings, with Lombok
 * setters returning this for chaining.
 */
package com.company.product.services.ransomware.exclusionitems.core.call;

import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareExclusionContainerDto;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareExclusionObjectDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetRansomwareExclusionItemResponse {
    private RansomwareExclusionContainerDto[] containers;
    private RansomwareExclusionObjectDto[] objects;
    private PolicyRuleGroupDto policyRuleGroup;
    private String[] excludedVid;
}
