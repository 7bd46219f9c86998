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

	public enum OPERATION_MODE {
		
	}
}
