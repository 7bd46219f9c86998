package com.company.product.services.transporter.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Prepares the active direct connect transporter installer for download by a user.
 */
@Setter
@Getter
@Accessors(chain = true)
public class PrepareActiveDirectConnectInstallerForDownloadRequest {
    private String ipAddress;
    private Integer port;
    private Long userId;
    private String activeDcAppPassword;
    private boolean windowsOs;
    private Boolean enable;
}
