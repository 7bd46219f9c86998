package com.company.product.services.msptenantdata.tenantstatistic.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the statistics collected from the tenants.
 */
@Service
public class TenantStatisticService {

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The statistics of the tenant, or null when none were collected.
     */
    public TenantStatistics getByTenantUuid(String tid) {
        return gr.getSingleByAttribute(TenantStatistics.class, Restriction.withAlias(TenantStatistics.TENANT_FIELD),
                TenantStatistics.TENANT_UUID_FIELD, tid);
    }

    /**
     * Removes the statistics of the tenant; returns the id of the removed row, null when there was
     * none.
     */
    public Long removeByTenantUuid(String tid) {
        TenantStatistics statistics = getByTenantUuid(tid);
        if (statistics == null) {
            return null;
        }
        Long id = statistics.getId();
        gr.remove(statistics);
        alerter.l7info("services.mt.tenant.statistic.removed", tid, id);
        return id;
    }
}
