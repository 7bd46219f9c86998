package com.company.product.api.services.datasecurity.threat.dto;

import org.joda.time.LocalDate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InfectedStatisticDto {

    private LocalDate date;
    private Long infectedCount;
}
