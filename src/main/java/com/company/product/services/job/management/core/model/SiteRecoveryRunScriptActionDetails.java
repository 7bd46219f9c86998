package com.company.product.services.job.management.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryRunScriptActionDetails {

    public enum TARGET_TYPE {
        LOCAL,
        REMOTE_LINUX,
        REMOTE_WINDOWS
    }

    private String credentialVid;

    private String username;

    private String password;

    private String targetVid;

    private String targetIpHostname;

    private Integer sshPort;

    private SiteRecoveryRunScriptActionDetails.TARGET_TYPE targetType;

    private String scriptPath;
}
