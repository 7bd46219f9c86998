package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.util.AwsEc2Cloud;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to read the EBS volumes attached to a transporter instance.
 */
@Data
@Accessors(chain = true)
public class GetVolumeInfoRequest {
    private AwsEc2Cloud cloud;
    private String instanceId;
}
