package com.company.product.api.services.globalsearch.dto.shared;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobItemDto {

    private long id;
    private String name;
    private String hvType;
    private String type;
}
