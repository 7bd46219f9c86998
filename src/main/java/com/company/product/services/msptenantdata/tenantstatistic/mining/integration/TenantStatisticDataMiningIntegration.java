/*
 * Declares the data operations behind tenant statistics. They are a filtered lookup that takes
 * tenant uuids plus excluded tenant and statistic ids, alarm severity counts per source, the set
 * of tenants whose data can be collected, and recording a tenant's last data update time.
 */
package com.company.product.services.msptenantdata.tenantstatistic.mining.integration;

import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public interface TenantStatisticDataMiningIntegration {

    public ListResult getTenantStatisticByCriteria(Filter filter, Collection<String> tenantUuids, Set<Long> tenantIdsExcluded, Set<Long> tenantStatisticIdsExcluded);

    List<Object[]> getCountAlarmSeverityBySource(String contextId);

    public Set<TenantDataCollectInfo> getSortedTenantDataCollectable();

    boolean updateLastDataUpdated(@NN Long tenantId, DateTime lastDataUpdatedTime);

}
