package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to unmount, detach and delete the EBS volumes of an Amazon EBS repository.
 */
@Data
@Accessors(chain = true)
public class DeleteRepositoryVolumesRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private Integer sshPort;
    private Boolean encrypted;
    private String osPath;
    private Ec2Instance instance;
    private AwsEc2Cloud cloud;
    private String repositoryName;
}
