package com.company.product.api.hypervisors.aws.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where and how an AWS transporter is deployed: its EC2 instance, or the account, region, VPC,
 * subnet and zone it is to be placed in, with the settings of the deployment.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsDeploymentInfoDto {
	private Long ec2InstanceId;
	private String virtualizationType;
	private String architecture;
	private Boolean hasMultipleVolumes;
	private Long awsAccountId;
	private String accountName;
	private Long regionId;
	private String regionName;
	private Long vpcId;
	private String vpcName;
	private Long subnetId;
	private String subnetName;
	private Long availabilityZoneId;
	private String availabilityZoneName;
	private String securityGroupName;
	private Long assignedAmazonEbsRepositoryId;
	private String inboundFilter;
	private String instanceType;
	private OPERATION_MODE operationMode;
	private Boolean wasInfoDownloaded;
	private Boolean autoConfigureVpc;
	private Boolean isWindowsPlatform;
	private Boolean support64BitAmazonEbsRepository;
	private Integer sshPort;
	private String userName;

	/**
	 * Mirrors the operation modes of the deployment info, constant for constant.
	 */
	public enum OPERATION_MODE {
		
	}
}
