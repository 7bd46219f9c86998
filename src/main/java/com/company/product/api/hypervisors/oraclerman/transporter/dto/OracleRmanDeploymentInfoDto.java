package com.company.product.api.hypervisors.oraclerman.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDeploymentInfoDto {
	private String oracleRmanDatabaseName;
}
