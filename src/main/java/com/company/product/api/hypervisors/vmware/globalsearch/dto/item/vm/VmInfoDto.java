package com.company.product.api.hypervisors.vmware.globalsearch.dto.item.vm;

public class VmInfoDto {
}
