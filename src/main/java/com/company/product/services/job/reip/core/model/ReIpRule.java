package com.company.product.services.job.reip.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReIpRule {

    private Boolean sourceSubnetMask;

    private String sourceIp;

    private String targetIp;

    private String defaultGateway;

    private String primaryDns;

    private String secondaryDns;

    private String dnsSuffix;

    private String targetSubnetMask;
}
