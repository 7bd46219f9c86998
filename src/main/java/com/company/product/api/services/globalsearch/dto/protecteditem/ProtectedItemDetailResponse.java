package com.company.product.api.services.globalsearch.dto.protecteditem;

import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProtectedItemDetailResponse {

    private List<JobItemDto> jobs;
    private Object itemInfo;
}
