package com.company.product.api.hypervisors.physical.transporter.dto;

public class PhysicalDeploymentInfoDto {
}
