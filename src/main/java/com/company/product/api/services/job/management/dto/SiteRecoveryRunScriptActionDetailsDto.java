package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of a site recovery action that runs a script, as sent to and from the UI: where the
 * script runs, how to log in there, and the script's path.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryRunScriptActionDetailsDto {

    private Long id;
    private String credentialVid;
    private String username;
    private String password;
    private String targetVid;
    private String targetIpHostname;
    private Integer sshPort;
    private TARGET_TYPE targetType;
    private String scriptPath;

    public enum TARGET_TYPE {
        EC2_INSTANCE,
        HYPERV_VM,
        PROXMOX_VM,
        REMOTE_LINUX_SERVER,
        REMOTE_WINDOWS_SERVER,
        THIS_SERVER,
        VMWARE_VM
    }
}
