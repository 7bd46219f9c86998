package com.company.product.api.hypervisors.vmware.iofilter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class IoFilterDeploymentInfoDto {
}
