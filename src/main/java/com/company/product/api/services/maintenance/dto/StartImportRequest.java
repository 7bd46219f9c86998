package com.company.product.api.services.maintenance.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StartImportRequest {

    private boolean resetCustomState;
    private Long protectionPasswordId;
}
