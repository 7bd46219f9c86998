package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Site recovery action, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionDto {

    private Long id;
    private boolean removed;
    private Boolean keepPhysicalItems;
    private Boolean enabled;
    private ACTION_MODE actionMode;
    private WAITING_BEHAVIOR waitingBehavior;
    private ERROR_HANDLING_MODE errorHandlingMode;
    private Integer position;
    private JobOptionsDto options;
    private String uuid;
    private TYPE type;
    private SiteRecoverySendEmailActionDetailsDto siteRecoverySendEmailActionDetails;
    private SiteRecoveryRunScriptActionDetailsDto siteRecoveryRunScriptActionDetails;
    private JobContainerDto[] containers;
    private JobObjectDto[] objects;

    public enum ACTION_MODE {
        SEQUENTIAL,
        PARALLEL
    }

    public enum ERROR_HANDLING_MODE {
        STOP,
        CONTINUE
    }

    public enum TYPE {
        AWS_FAILBACK,
        AWS_FAILOVER,
        HYPERV_FAILBACK,
        HYPERV_FAILOVER,
        PROXMOX_FAILBACK,
        PROXMOX_FAILOVER,
        PROXMOX_START_VM,
        PROXMOX_STOP_VM,
        VMWARE_FAILBACK,
        VMWARE_FAILOVER,
        VMWARE_REAL_TIME_FAILOVER,
        SEND_EMAIL,
        SCRIPT
    }

    public enum WAITING_BEHAVIOR {
        WAIT,
        DO_NOT_WAIT
    }
}
