package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to refresh a stored AMI from EC2.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshAmiRequest {

    private Ami ami;
}
