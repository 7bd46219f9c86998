package com.company.product.services.transporter.core.call;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Writes the connection settings of the director into a copy of the active direct connect
 * transporter installer.
 */
@Setter
@Getter
@Accessors(chain = true)
public class CreateActiveDirectConnectTransporterPackageRequest {
    private File file;
    private String ipAddress;
    private Integer port;
    private String fingerprint;
    private String tenantUuid;
    private String activeDcAppPassword;
}
