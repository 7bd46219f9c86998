package com.company.product.services.msptenantdata.tenantevent.core.mining.integration;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The database work on collected tenant events that depends on the database type; one integration
 * per external database type.
 */
public interface TenantEventDataMiningIntegration {

    /**
     * The events of the tenants (filter, null for none) together with those of the master tenant
     * (filterEvent, null for none), of connected remote and enabled local tenants only.
     */
    ListResult getTenantEventsByCriteria(Filter filter, Filter filterEvent, Collection<String> connectedTenantUuidList,
            Set<Long> actualEnabledTenantIds) throws Exception;

    /**
     * The date of the newest event stored for the tenant, null when there is none.
     */
    DateTime getLatestDateTime(Long tenantId);

    /**
     * The dates of the newest and of the oldest of the tenant's newest limit events, null when
     * there is none.
     */
    Pair<DateTime, DateTime> getLatestAndOldestDateTime(Long tenantId, int limit);

    /**
     * Removes the tenant's events whose event id is not in the list; returns how many.
     */
    int removeNotExistTenantEventInTenant(Long tenantId, List<Long> eventIdInTenantList) throws Exception;

    /**
     * Removes the count oldest events of the tenant; returns how many.
     */
    int removeListOldestTenantEventByTenant(Long tenantId, int count) throws Exception;

    /**
     * Removes at most batchSize events of the tenant; returns how many.
     */
    int removeAllTenantEventByTenant(Long tenantId, int batchSize) throws Exception;

    void dismissTenantEventsWithCriteria(Filter filter) throws Exception;

    /**
     * Creates count empty rows on the connection, for later inserts to fill.
     */
    void prepareEmptyData(Connection connection, int count) throws Exception;

    /**
     * The ids of at most batchSize empty rows.
     */
    List<Long> getEmptyTenantEventIdList(int batchSize) throws Exception;
}
