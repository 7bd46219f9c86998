package com.company.product.services.job.summary.facade.dao.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SourceObjectFields {

    private String vid;

    private String sourceVid;

    private String targetVid;

    private String savepointVid;

    private String targetStorageCurrentVid;
}
