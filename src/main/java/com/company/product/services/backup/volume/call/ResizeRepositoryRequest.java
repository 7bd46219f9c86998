package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to grow an Amazon EBS repository by a number of volume chunks.
 */
@Data
@Accessors(chain = true)
public class ResizeRepositoryRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private Integer sshPort;
    private Boolean encrypted;
    private String encryptionPassword;
    private Long chunkSize;
    private String volumeType;
    private int chunks;
    private String osPath;
    private Ec2Instance instance;
    private ProgressListener progressListener;
    private Boolean support64BitAmazonEbsRepository;
    private AwsEc2Cloud cloud;
    private long capacity;
    private long freeSpace;
}
