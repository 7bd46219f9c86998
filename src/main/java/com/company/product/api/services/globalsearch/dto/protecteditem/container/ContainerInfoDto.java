package com.company.product.api.services.globalsearch.dto.protecteditem.container;

public class ContainerInfoDto {
}
