package com.company.product.api.services.event.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The user an event tells of.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EventUserInfoDto {

    private Long id;
    private String name;
}
