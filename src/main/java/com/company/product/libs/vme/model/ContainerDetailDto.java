package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ContainerDetailDto {

    private Long id;
    private ServerDto server;
}
