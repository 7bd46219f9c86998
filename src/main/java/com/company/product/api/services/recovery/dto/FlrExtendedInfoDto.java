package com.company.product.api.services.recovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a recovery needs to know about the source machine of a recovery point: the machine, the
 * transporter that backed it up, its platform and the credentials to reach it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FlrExtendedInfoDto {

    private final String vmVid;
    private final String transporterVid;
    private final String ipAddress;
    private final boolean windows;
    private final boolean directConnectEnabled;
    private TYPE vmType;
    private String credentialVid;
    private String username;

    public FlrExtendedInfoDto(String vmVid, String transporterVid, String ipAddress, boolean windows,
                              boolean directConnectEnabled) {
        this.vmVid = vmVid;
        this.transporterVid = transporterVid;
        this.ipAddress = ipAddress;
        this.windows = windows;
        this.directConnectEnabled = directConnectEnabled;
    }

    public enum TYPE {
        WINDOWS,
        LINUX,
        UNKNOWN,
        AIX
    }
}
