package com.company.product.api.services.msptenantdata.tenantstatistic.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.multitenancy.dto.LabelDto;

import java.math.BigInteger;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class TenantBasicInfoDto {

    private Long id;
    private boolean remoteTenantConnected;
    private LabelDto[] labels;
    private boolean lockedExclusive;
    private boolean disabled;
    private ApiConstants.TENANT_STATISTIC_STATUS tenantStatisticStatus;
    private long durationSinceLastDataCollection;
    private String tenantUuid;
    private String tenantName;
    private ApiConstants.TENANT_CONNECT_TYPE type;
    private Long tenantStatisticId;
    private Integer jobErrorCount;
    private Integer jobWarningCount;
    private Integer jobStatusOrder;
    private Integer transporterErrorCount;
    private Integer transporterWarningCount;
    private Integer transporterStatusOrder;
    private Integer repositoryErrorCount;
    private Integer repositoryWarningCount;
    private Integer repositoryStatusOrder;
    private Integer inventoryErrorCount;
    private Integer inventoryWarningCount;
    private Integer inventoryStatusOrder;
    private BigInteger usedStorageAllocated;
    private BigInteger usedStorageTenant;
    private BigInteger availableStorageAllocated;
    private BigInteger availableStorageTenant;
    private Integer tenantStatusOrder;
    private DateTime updatedTime;
    private DateTime lastDataUpdatedTime;
    private Integer repositoryCount;
    private Integer localCloudRepositoryCount;
    private boolean lockedShared;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
