package com.company.product.api.services.location.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExtendedLocationDto {

    public enum LOCATION_STATUS {
        GOOD, NEUTRAL, ERROR
    }

    private LocationDto location;
    private LOCATION_STATUS status;
}
