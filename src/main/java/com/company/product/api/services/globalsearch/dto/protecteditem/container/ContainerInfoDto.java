package com.company.product.api.services.globalsearch.dto.protecteditem.container;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContainerInfoDto {

    private String parent;
    private int children;
}
