package com.company.product.api.hypervisors.aws.globalsearch.dto.replica;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaAwsInfoDto {
	private String region;
	private Long savePointCount;
	private Object lastCreatedSavePoint;
	private Long jobCount;
	private Object poweredOn;
}
