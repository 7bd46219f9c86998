package com.company.product.api.services.datasecurity.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An inventory container (vCenter, datacenter, cluster, host) whose items an alert template
 * watches.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AlertContainerDto {

    private String sourceVid;
}
