package com.company.product.api.hypervisors.aws.globalsearch.dto.replica;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaAwsInfoDto {
	private String name;
	private Object value;

	public ReplicaAwsInfoDto() {
	}

	public ReplicaAwsInfoDto(Object value) {
		this.value = value;
	}
}
