package com.company.product.api.services.scanserver.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SourceObjectDto {

    private String sourceVid;
    private String savepointVid;
}
