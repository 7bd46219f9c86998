package com.company.product.api.hypervisors.aws.globalsearch.dto.item.instance;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InstanceInfoDto {
	private String account;
	private String region;
	private String type;
	private Long size;
}
