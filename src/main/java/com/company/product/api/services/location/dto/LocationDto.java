package com.company.product.api.services.location.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LocationDto {

    private Double latitude;
    private Double longitude;
    private Long id;
    private String name;
    private String address;
}
