package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.inventory.model.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixDeploymentInfoDto;

import java.util.List;
import java.util.Map;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostNodeDto extends InventoryNodeImpl {

    private AwsDeploymentInfoDto awsDeploymentInfo;
    private NutanixDeploymentInfoDto nutanixDeploymentInfo;
    private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> capabilities;
    private Boolean isProxyTransporter;
    private String typeTransporter;
    private String hostVid;
    private String clusterVid;
    private Boolean isLocal;
    private boolean nasTransporter;
    private List<ApiConstants.HvType> supportedHvTypes;

    public TransporterHostNodeDto() {
        super(ResourceConstants.TYPE.TRANSPORTER.toString());
    }
}
