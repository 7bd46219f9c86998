package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RecoveryInfoDto {
	private String host;
	private String ipAddress;
	private String infos;
	private String masterPassword;
}
