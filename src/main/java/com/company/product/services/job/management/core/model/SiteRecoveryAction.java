package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.job.management.core.model.Job;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryAction {

    public enum ACTION_MODE {
        
    }

    public enum ERROR_HANDLING_MODE {
        STOP
    }

    public enum TYPE {
        AWS_FAILBACK,
        AWS_FAILOVER,
        HYPERV_FAILBACK,
        HYPERV_FAILOVER,
        PROXMOX_FAILBACK,
        PROXMOX_FAILOVER,
        VMWARE_FAILBACK,
        VMWARE_FAILOVER,
        VMWARE_REAL_TIME_FAILOVER
    }

    public enum WAITING_BEHAVIOR {
        
    }

    private Integer position;

    private Job job;

    private HvType hvType;

    private JobOptions options;

    private String name;

    private List<JobObject> objects;

    private SiteRecoveryAction.TYPE type;

    private List<? extends SourceContainer> containers;

    private List<String> excludedVid;

    private SiteRecoveryAction.WAITING_BEHAVIOR waitingBehavior;

    private SiteRecoveryAction.ACTION_MODE actionMode;

    private SiteRecoveryAction.ERROR_HANDLING_MODE errorHandlingMode;

    private Long id;

    private String uuid;

    private Boolean enabled;

    private SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails;

    private SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails;

    private PolicyRuleGroup policyRuleGroup;

    private SiteRecoveryRunScriptActionDetails siteRecoveryRunScriptActionDetails;
}
