package com.company.product.api.hypervisors.aws.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AwsDeploymentInfoDto {
	private String vpcId;
	private Long assignedAmazonEbsRepositoryId;
	private String vpcName;
	private Long ec2InstanceId;
	private Long awsAccountId;
	private Long regionId;
	private Long subnetId;
	private Long availabilityZoneId;
	private String securityGroupName;
	private String inboundFilter;

	public enum OPERATION_MODE {
		
	}
}
