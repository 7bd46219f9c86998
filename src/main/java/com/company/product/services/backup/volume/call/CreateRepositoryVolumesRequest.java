package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to create, attach and mount the EBS volumes of a new Amazon EBS repository.
 */
@Data
@Accessors(chain = true)
public class CreateRepositoryVolumesRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private Integer sshPort;
    private Boolean encrypted;
    private String encryptionPassword;
    private Long chunkSize;
    private String volumeType;
    private Long storageSize;
    private String osPath;
    private Ec2Instance instance;
    private ProgressListener progressListener;
    private AwsEc2Cloud cloud;
}
