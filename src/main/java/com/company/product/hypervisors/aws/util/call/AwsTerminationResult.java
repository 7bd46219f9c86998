package com.company.product.hypervisors.aws.util.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a termination reached: the instance, and the key pair and security group that were asked to
 * be removed with it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsTerminationResult {

    private boolean instanceTerminated;

    private boolean keyPairDeleted;

    private boolean securityGroupDeleted;
}
