package com.company.product.api.hypervisors.oraclerman.transporter.dto;

public class OracleRmanDeploymentInfoDto {
}
