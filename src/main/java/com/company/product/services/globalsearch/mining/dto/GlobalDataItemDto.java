package com.company.product.services.globalsearch.mining.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An item that the global data mining found.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GlobalDataItemDto {
    private Long id;
    private String name;
    private String category;
    private String hvType;
    private String uuid;
    private String type;
    private String subType;
    private Object specificInfo;
}
