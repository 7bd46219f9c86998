package com.company.product.api.hypervisors.vmware.iofilter.dto;

public class IoFilterDeploymentInfoDto {
}
