package com.company.product.services.job.management.core.call;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectObjectByPolicyRequest {

    private PolicyRuleGroup policyRuleGroup;

    private HvType hvType;

    private SiteRecoveryAction.TYPE actionType;

    private Job.TYPE jobType;

    private boolean runOnIct;

    private boolean monitoring;
}
