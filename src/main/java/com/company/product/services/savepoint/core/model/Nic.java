package com.company.product.services.savepoint.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Nic {

    private String mac;

    private String identifier;

    private String vpcId;

    private String subnetId;

    private String availabilityZoneId;

    private String securityGroupIds;

    private String name;

    private String ip;

    private String uuid;

    private Long networkInterfaceId;

    private String primaryIp;

    private String nicIdentifier;

    private String networkVid;

    private Long id;
}
