package com.company.product.api.hypervisors.hyperv.transporter.dto;

public class HypervDeploymentInfoDto {
}
