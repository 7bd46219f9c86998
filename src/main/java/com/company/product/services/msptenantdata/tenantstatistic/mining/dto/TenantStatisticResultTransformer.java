/*
 * Turns each row of a Hibernate query result into a TenantBasicInfoDto by reading columns at fixed
 * positions. It then adds live data: whether a remote tenant is connected, the tenant's labels
 * from MultitenancyService, and its lock state from LockService. Statistic columns are read only
 * when the row carries a statistic id in column 6. The flags gathered along the way go to
 * renderTenantStatisticStatus, which picks one status by a fixed order of precedence.
 * transformList hands the list back unchanged, so each row's DTO is the final result.
 */
package com.company.product.services.msptenantdata.tenantstatistic.mining.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.api.services.multitenancy.dto.LabelDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TransformDataUtils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

public class TenantStatisticResultTransformer implements ResultTransformer {

    /**
     * Collaborators for the per-row lookups, supplied only through the constructor.
     */
    protected MultitenancyService multitenancyService;
    protected MultitenancyInfoService multitenancyInfoService;
    protected LockService lockService;
    protected DtoHelperService dtoHelperService;

    public TenantStatisticResultTransformer(MultitenancyService multitenancyService, MultitenancyInfoService multitenancyInfoService, LockService lockService, DtoHelperService dtoHelperService){
        this.multitenancyService = multitenancyService;
        this.multitenancyInfoService = multitenancyInfoService;
        this.lockService = lockService;
        this.dtoHelperService = dtoHelperService;
    }

    @Override
    public Object transformTuple(Object[] objects, String[] aliases) {
        TenantBasicInfoDto tenantBasicInfoDto = new TenantBasicInfoDto();
        // Columns 0 to 5 hold the id, uuid, name, connect type ordinal, enabled flag and state
        // ordinal.
        String tid = (String)objects[1];
        // A null enabled column is treated as disabled.
        boolean enabled = objects[4]!=null ? TransformDataUtils.convertToBooleanValue(objects[4]) : false;
        // Column 3 is used as an ordinal into TENANT_CONNECT_TYPE, so a null value fails on
        // unboxing and an out-of-range value throws an index exception.
        ApiConstants.TENANT_CONNECT_TYPE tenantType = ApiConstants.TENANT_CONNECT_TYPE.values()[(Integer)objects[3]];
        // A null state column means the tenant is not counted as inaccessible.
        Boolean isInaccessible = objects[5] != null ? Stateful.STATE.values()[(Integer)objects[5]] == Stateful.STATE.INACCESSIBLE : false;
        Long tenantId = TransformDataUtils.convertToLongValue(objects[0]);
            tenantBasicInfoDto.setId(tenantId)
                    .setTenantUuid(tid)
                    .setTenantName((String)objects[2])
                    .setType(tenantType);

            //Tenant available
            boolean isConnected = !MultitenancyInfoService.isRemoteTenant(tid) || multitenancyInfoService.isRemoteTenantConnected(tid);

            // Local tenants always count as connected and only remote tenants are asked. When
            // column 6 is null, columns 7 to 28 and 30 are never read and those DTO fields keep
            // their defaults.
            if(objects[6]!=null){
                BigInteger usedAllocated = TransformDataUtils.convertToBigIntegerValue(objects[20]);
                BigInteger usedTenant = TransformDataUtils.convertToBigIntegerValue(objects[21]);
                BigInteger availableAllocated = TransformDataUtils.convertToBigIntegerValue(objects[22]);
                BigInteger availableTenant = TransformDataUtils.convertToBigIntegerValue(objects[23]);
                DateTime lastDataUpdatedTime = TransformDataUtils.convertToDateTimeValue(objects[27]);
                // The result is elapsed milliseconds, for example a current time of 10,000 and a
                // last update of 4,000 give 6,000.
                if(lastDataUpdatedTime != null)
                    tenantBasicInfoDto.setDurationSinceLastDataCollection(DatetimeUtils.getCurrentDatetime().getMillis() - lastDataUpdatedTime.getMillis());

                // Columns 8 to 19 come in threes of error count, warning count and status order
                // for jobs, transporters, repositories and inventory, in that order.
                tenantBasicInfoDto.setTenantStatisticId(TransformDataUtils.convertToLongValue(objects[6]))
                        .setJobErrorCount((Integer)objects[8])
                        .setJobWarningCount((Integer)objects[9])
                        .setJobStatusOrder((Integer)objects[10])
                        .setTransporterErrorCount((Integer)objects[11])
                        .setTransporterWarningCount((Integer)objects[12])
                        .setTransporterStatusOrder((Integer)objects[13])
                        .setRepositoryErrorCount((Integer)objects[14])
                        .setRepositoryWarningCount((Integer)objects[15])
                        .setRepositoryStatusOrder((Integer)objects[16])
                        .setInventoryErrorCount((Integer)objects[17])
                        .setInventoryWarningCount((Integer)objects[18])
                        .setInventoryStatusOrder((Integer)objects[19])
                        .setUsedStorageAllocated(usedAllocated)
                        .setUsedStorageTenant(usedTenant)
                        .setAvailableStorageAllocated(availableAllocated)
                        .setAvailableStorageTenant(availableTenant)
                        .setTenantStatusOrder((Integer)objects[7])
                        .setUpdatedTime(TransformDataUtils.convertToDateTimeValue(objects[26]))
                        .setLastDataUpdatedTime(lastDataUpdatedTime)
                        .setRepositoryCount(TransformDataUtils.convertToIntValue(objects[28]))
                        .setLocalCloudRepositoryCount(TransformDataUtils.convertToIntValue(objects[30]));
            }

            tenantBasicInfoDto.setRemoteTenantConnected(isConnected);
            Tenant tenant = null;
            // Any failure in the lookup is swallowed and leaves the labels unset rather than
            // failing the whole row.
            try {
                tenant = multitenancyService.getTenantByUuid(tid);
            } catch (Throwable t) {}

            if (tenant != null) {
                // The array matches the label list in size and order.
                LabelDto[] labelDtoList = new LabelDto[tenant.getLabels().size()];
                List<Label> labels = tenant.getLabels();
                for (int i = 0; i < labels.size(); i++) {
                    Label label = labels.get(i);
                    LabelDto labelDto = new LabelDto().setName(label.getName()).setId(label.getId());
                    labelDtoList[i] = labelDto;
                }

                tenantBasicInfoDto.setLabels(labelDtoList);
            }

            boolean isLockedByEnableAction = false;
            boolean creating = false;
            // If the lock lookup throws, the lock fields stay unset and creating stays false.
            try {
                LockedStatus lockedStatus = lockService.getLockedStatus(ResourceConstants.TYPE.TENANT, tenantId);
                boolean shared = lockedStatus != null && lockedStatus.isShared();
                boolean exclusive = lockedStatus != null && lockedStatus.isExclusive();
                // With no lock status the reasons are an empty set, so the CREATE check below is
                // false.
                Collection<ApiConstants.LOCK_REASON> lockReasons = (lockedStatus != null) ? dtoHelperService.getLockReasons(lockedStatus) : Collections.emptySet();
                tenantBasicInfoDto.setLockedExclusive(exclusive)
                        .setLockedShared(shared)
                        .setLockReasons(lockReasons);
                // A tenant counts as being created only if it holds an exclusive lock whose
                // reasons include CREATE.
                creating = exclusive && lockReasons.contains(ApiConstants.LOCK_REASON.CREATE);
            } catch (Throwable th) {}

            // A tenant still being created is not reported as disabled, even if its enabled column
            // is false.
            boolean enabledOrCreating = enabled || creating;
            tenantBasicInfoDto.setDisabled(!enabledOrCreating);

            // Column 29 is a StateInfo.STATUS ordinal, and a null value means neither enabling nor
            // disabling.
            Boolean isEnabling =objects[29]!=null ? StateInfo.STATUS.values()[(Integer)objects[29]] == StateInfo.STATUS.ENABLING : false;
            Boolean isDisabling = objects[29]!=null ? StateInfo.STATUS.values()[(Integer)objects[29]] == StateInfo.STATUS.DISABLING : false;
            // Enabling also covers the case where the row says enabled but MultitenancyInfoService
            // does not yet report the tenant as enabled.
            boolean enabling = isEnabling || creating || (!MultitenancyInfoService.isEnabled(tid) && enabled);
            // Columns 24 and 25 hold the tenant-level error and warning counts.
            ApiConstants.TENANT_STATISTIC_STATUS tenantStatus = renderTenantStatisticStatus(objects[6]!=null, (Integer)objects[24], (Integer)objects[25], isConnected, enabledOrCreating, enabling, isDisabling, isInaccessible);
            tenantBasicInfoDto.setTenantStatisticStatus(tenantStatus);
        return tenantBasicInfoDto;
    }

    /**
     * The checks run in a fixed order: enabling, disabling, disabled, inaccessible, and then
     * connection and collection. For example, a connected tenant with statistics, 0 errors and 2
     * warnings gives WARNING, while a tenant that is not connected gives DISCONNECT whether or not
     * statistics exist.
     */
    private ApiConstants.TENANT_STATISTIC_STATUS renderTenantStatisticStatus(boolean isCollected, Integer tenantErrorCount, Integer tenantWarningCount, Boolean isConnected, Boolean enabled, boolean enabling, boolean disabling, Boolean isInaccessible){
        if(enabling) return ApiConstants.TENANT_STATISTIC_STATUS.ENABLING;
        if(disabling) return ApiConstants.TENANT_STATISTIC_STATUS.DISABLING;
        // The Boolean arguments are unboxed here, and the only caller never passes null for them.
        if(!enabled) return ApiConstants.TENANT_STATISTIC_STATUS.DISABLE;
        if(isInaccessible) return ApiConstants.TENANT_STATISTIC_STATUS.INACCESSIBLE;
        // A connected tenant with no statistic row yet is reported as ADDING.
        if(isConnected && !isCollected) return ApiConstants.TENANT_STATISTIC_STATUS.ADDING;
        else if(isConnected && isCollected) {
            // Null counts are treated like zero, so a null error count with a null warning count
            // gives OK.
            if(tenantErrorCount!=null && tenantErrorCount>0) return ApiConstants.TENANT_STATISTIC_STATUS.ERROR;
            else if(tenantWarningCount!=null && tenantWarningCount>0) return ApiConstants.TENANT_STATISTIC_STATUS.WARNING;
            else return ApiConstants.TENANT_STATISTIC_STATUS.OK;
        }
        else {
            return ApiConstants.TENANT_STATISTIC_STATUS.DISCONNECT;
        }
    }

    /**
     * Rows are already fully built in transformTuple, so the list is returned as is.
     */
    @Override
    public List transformList(List list) {
        return list;
    }
}
