package com.company.product.api.services.inventory.model;

import java.util.List;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointNicNode extends InventoryNodeImpl {

    private String networkInterfaceId;
    private String availabilityZoneId;
    private String securityGroupIds;
    private String subnetId;
    private String vpcId;
    private String primaryIp;
    private String nicIdentifier;
    private boolean canBeProcessed;
    private String networkVid;

    public SavepointNicNode() {
        super(ResourceConstants.TYPE.SAVEPOINT_NIC.toString());
    }
}
