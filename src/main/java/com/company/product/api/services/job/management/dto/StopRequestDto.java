package com.company.product.api.services.job.management.dto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StopRequestDto {

    private Collection<?> jobIds;
    private STOP_TYPE stopType;
    private Collection<?> sourceVids;

    public enum STOP_TYPE {
        SPECIFIC
    }
}
