package com.company.product.services.msptenantdata.tenantagenda.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class TenantAgendaCollectInfo {
    private DateTime createdTime;
    private Long finishedExecutionTargetSubVid;
    private Long finishedExecutionTargetVid;
    private Long jobId;
    private Integer jobSchCustomKeepSavepointCount;
    private Long jobSchId;
    private Integer jobSchKeepImmutableSavepointCount;
    private String jobType;
    private String name;
    private Integer on;
    private String schName;
    private String schUuid;
    private String vid;
}
