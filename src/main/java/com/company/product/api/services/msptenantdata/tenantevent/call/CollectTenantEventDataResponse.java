package com.company.product.api.services.msptenantdata.tenantevent.call;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class CollectTenantEventDataResponse {

    public enum RESULT {
        FINISHED, FAILED
    }

    private String failedReason;
    private Throwable throwable;
    private List<TenantEventDto> tenantEventDtoList;
    private Map<Long, Boolean> eventIdToDismissedMap;
    private Integer limit;
    private Integer currentBatchLimit;
    private DateTime latestDateTime;
    private DateTime oldestDateTime;
    private RESULT result;
}
