package com.company.product.api.hypervisors.nutanix.globalsearch.dto.vm;

public class VmInfoDto {
}
