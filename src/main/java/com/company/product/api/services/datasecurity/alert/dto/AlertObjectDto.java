package com.company.product.api.services.datasecurity.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An inventory item that an alert template watches directly.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AlertObjectDto {

    private String sourceVid;
}
