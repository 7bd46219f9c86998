package com.company.product.api.services.externaldatabase.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TestConnectionResultDto {

    private boolean ok;
    private String reason;
    private String productVersion;
}
