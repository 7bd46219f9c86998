package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The sources selected for a recovery, each with the recovery point chosen for it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SourceRequestDto {

    private List<SourceDto> sourceList;

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class SourceDto {
        private String sourceVid;
        private String savepointVid;
    }
}
