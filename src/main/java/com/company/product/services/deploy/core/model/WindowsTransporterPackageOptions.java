package com.company.product.services.deploy.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a Windows transporter installation needs besides the common options: data ports, product
 * and company details for the installed service, and whether the VC redistributables are
 * skipped.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WindowsTransporterPackageOptions extends TransporterPackageOptions {
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private String company;
    private String websiteUrl;
    private String supportEmail;
    private String productUuid;
    private String productInstallTypeUuid;
    private String version;
    private boolean skipVcRedist;
}
