package com.company.product.api.hypervisors.aws.globalsearch.dto.item.instance;

public class InstanceInfoDto {
}
