package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The AMI stored by an AccountAmiRequest.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountAmiResponse {

    private Ami ami;
}
