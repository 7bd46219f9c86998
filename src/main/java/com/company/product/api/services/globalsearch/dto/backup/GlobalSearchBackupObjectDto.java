package com.company.product.api.services.globalsearch.dto.backup;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class GlobalSearchBackupObjectDto {

    private int recPoints;
    private Integer infectedPoints;
    private DateTime lastPoint;
}
