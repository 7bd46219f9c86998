/*
 * Manages tenant event rows for data collection. Database-specific work goes to a
 * TenantEventDataMiningIntegration chosen by the type of the current external database settings,
 * while simple counts, reads and deletions go through GenericResolver. Storage is pre-allocated:
 * prepareEmptyData tops the table up to 10000 rows, and BatchInsertTenantEventService later claims
 * and fills those rows. runUpdateEmptyBeforeInsert, removeNotExistTenantEventInTenant and
 * runRemoveOldestTenantEventList trim one tenant or the whole table back under a row limit. Most
 * public methods wrap any Throwable in TenantEventManagementException, so callers handle one
 * checked type.
 */
package com.company.product.services.msptenantdata.tenantevent.core;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.msptenantdata.tenantevent.core.mining.integration.TenantEventDataMiningIntegration;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEvents;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.hibernate.HibernateUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantEventService {

    /**
     * Value of collectCount that marks the first collection pass. Only on that pass does
     * removeNotExistTenantEventInTenant reconcile stored events against the incoming ids.
     */
    private static final int FIRST_COLLECT_TURN = 1;
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Resolves the integration registered for the current database type. Only reading the settings
     * is wrapped in TenantEventManagementException; the lookup by type runs outside the try block.
     */
    public TenantEventDataMiningIntegration getDatabaseIntegration() throws TenantEventManagementException {
        DatabaseSettings settings = null;
        try {
            settings = externalDatabaseService.getCurrentDatabaseSettings();
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }

        return integrationLocatorService
                .getIntegrations(TenantEventDataMiningIntegration.class).get(settings.getType());
    }

    public ListResult getTenantEventsByCriteria(final Filter filter, final Filter filterEvent, Collection<String> connectedTenantUuidList, final Set<Long> actualEnabledTenantIds) throws TenantEventManagementException {
        try {
            return getDatabaseIntegration().getTenantEventsByCriteria(filter, filterEvent, connectedTenantUuidList, actualEnabledTenantIds);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * This method and getLatestAndOldestDateTime pass exceptions from the integration through
     * without wrapping them.
     */
    public DateTime getLatestDateTime(Long tenantId) throws TenantEventManagementException {
        return getDatabaseIntegration().getLatestDateTime(tenantId);
    }

    public Pair<DateTime, DateTime> getLatestAndOldestDateTime(Long tenantId, int limit) throws TenantEventManagementException {
        return getDatabaseIntegration().getLatestAndOldestDateTime(tenantId, limit);
    }

    /**
     * Reconciles a tenant's stored events with the latest collection and caps them at limit,
     * returning (rows removed, rows left). tid and tenantId must identify the same tenant, because
     * counts use the uuid and deletions use the numeric id.
     */
    public Pair<Integer, Integer> removeNotExistTenantEventInTenant(
            String tid,
            Long tenantId,
            Map<Long, Boolean> eventIdToDismissedMap,
            int limit,
            int collectCount) throws TenantEventManagementException {
        try {
            int rowsRemoved = 0;
            // Reconciliation runs only on the first pass; later passes only enforce the limit.
            if (collectCount == FIRST_COLLECT_TURN) {
                // Keeps the ids whose map value is FALSE; ids mapped to TRUE or null are left out
                // of the list passed on.
                List<Long> eventIdInTenantList = eventIdToDismissedMap
                        .entrySet()
                        .stream()
                        .filter(e -> Boolean.FALSE.equals(e.getValue()))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                // When no such id remains, every stored event of the tenant is removed, in
                // repeated rounds.
                if (eventIdInTenantList.isEmpty()) {
                    //remove all tenant's event
                    rowsRemoved = runRemoveTenantEventListUntilDoneByTenant(tenantId);
                } else {
                    rowsRemoved = getDatabaseIntegration().removeNotExistTenantEventInTenant(tenantId, eventIdInTenantList);
                }
            }
            // Counted after reconciliation so that the trim below sees the size after deletion.
            int total = getTotalTenantEventsByTenant(tid);
            // Example: total 1200 with limit 1000 removes the 200 oldest and then recounts, so the
            // returned total reflects what the integration actually deleted.
            if (total > limit) {
                int removed = getDatabaseIntegration().removeListOldestTenantEventByTenant(tenantId, total - limit);
                rowsRemoved += removed;
                total = getTotalTenantEventsByTenant(tid);
            }
            return new ImmutablePair(rowsRemoved, total);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Removes one round of the tenant's events through the integration, passing 1000 as the cap,
     * and returns the count it reports.
     */
    public int removeTenantEventsByTenant(Long tenantId) throws TenantEventManagementException {
        try {
            return getDatabaseIntegration().removeAllTenantEventByTenant(tenantId, 1000);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }

    }

    /**
     * Repeats removeTenantEventsByTenant until a round removes nothing or 101 counted rounds have
     * run, and sums the reported deletions.
     */
    public int runRemoveTenantEventListUntilDoneByTenant(Long tenantId) throws TenantEventManagementException {
        int total = 0;
        int rounds = 0;
        try {
            for (; ; ) {
                int deletedInThisRun = removeTenantEventsByTenant(tenantId);
                if (deletedInThisRun > 0 && rounds <= 100) {
                    rounds++;
                    total += deletedInThisRun;
                } else {
                    break;
                }
            }
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
        return total;
    }

    public void dismissTenantEventsWithCriteria(final Filter filter) throws TenantEventManagementException {
        try {
            getDatabaseIntegration().dismissTenantEventsWithCriteria(filter);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Loads the row by id and saves it with dismissed set. An unknown id is ignored, and resolver
     * exceptions are not wrapped.
     */
    public void dismissTenantEvent(Long tenantEventId) throws TenantEventManagementException {
        TenantEvents tenantEvents = gr.get(TenantEvents.class, tenantEventId);
        if (tenantEvents != null) {
            tenantEvents.setDismissed(true);
            gr.save(tenantEvents);
        }
    }

    private List<TenantEvents> getTenantEventList(String tid, int maxResult) throws TenantEventManagementException {
        try {
            return gr.getMultipleByAttribute(
                    TenantEvents.class, Restriction.withAlias("tenant").max(maxResult), "tenant.uuid", tid);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    private List<TenantEvents> getOldTenantEventsForRemovalByTenant(String tid, int maxResult) throws TenantEventManagementException {
        try {
            return gr.getMultipleByAttribute(
                    TenantEvents.class, Restriction.asc("added").max(maxResult).setAlias("tenant"),
                    "dismissed", false,
                    "tenant.uuid", tid);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    private List<TenantEvents> getOldTenantEventsForRemoval(int maxResult) throws TenantEventManagementException {
        try {
            return gr.getMultipleByAttribute(TenantEvents.class, Restriction.asc("added").max(maxResult));
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Returns the most recently added Event (not a TenantEvents row) by ordering on added
     * descending with a limit of one.
     */
    public Event getLatestEvent() {
        return gr.getSingleByAttribute(Event.class, Restriction.desc("added").max(1));
    }

    /**
     * Enforces the cap across all tenants by deleting the oldest rows by added until the table
     * holds CommonConstants.TENANT_DATA_COLLECT_EVENT_LIMIT. Returns how many rows were selected
     * for removal.
     */
    public int runRemoveOldestTenantEventList() throws TenantEventManagementException {
        try {
            int totalCount = gr.getInstanceCount(TenantEvents.class);
            int totalRemove = 0;
            int limit = CommonConstants.TENANT_DATA_COLLECT_EVENT_LIMIT;
            // With the count at or below the limit nothing is removed and 0 is returned.
            if (totalCount > 0 && totalCount > limit) {
                totalRemove = totalCount - limit;
                List<TenantEvents> tenantEvents = getOldTenantEventsForRemoval(totalRemove);
                // Example: count 12500 and limit 10000 gives 2500, which is above 1000, so the
                // loaded list is removed in chunks of 1000, 1000 and 500.
                if (totalRemove <= 1000) {
                    gr.remove(tenantEvents);
                } else {
                    int batchSize = 1000;
                    while (!tenantEvents.isEmpty()) {
                        int endIndex = Math.min(batchSize, tenantEvents.size());
                        List<TenantEvents> tenantEventsDel = tenantEvents.subList(0, endIndex);
                        gr.remove(tenantEventsDel);
                        // The chunk is a view of the loaded list. Clearing the same range after
                        // removal shrinks the list so the next pass starts at the following rows;
                        // this needs the resolver to return a modifiable list.
                        tenantEvents.subList(0, endIndex).clear();
                    }
                }
            }
            return totalRemove;
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Frees room before totalAdd new events arrive, keeping the tenant at maxRow rows by deleting
     * its oldest rows through the integration. Returns the reported deletions, or 0 when the
     * tenant has no rows.
     */
    public int runUpdateEmptyBeforeInsert(Long tenantId, int totalAdd, int maxRow) throws TenantEventManagementException {
        try {
            int totalCount = gr.getInstanceCount(TenantEvents.class, Restriction.withAlias("tenant"), "tenant.id", tenantId);
            if (totalCount == 0) {
                return 0;
            }
            int totalUpdate = 0;
            // At or over the cap, for example count 100, maxRow 100 and totalAdd 10: 100 - 100 +
            // 10 = 10 oldest rows are removed.
            if (totalCount >= maxRow) {
                totalUpdate = getDatabaseIntegration().removeListOldestTenantEventByTenant(tenantId, totalCount - maxRow + totalAdd);
            } else {
                // Below the cap, for example count 95, maxRow 100 and totalAdd 10: there are 5
                // free slots, so 10 - 5 = 5 rows are removed. With 10 or more free slots nothing
                // is removed.
                int emptyCount = maxRow - totalCount;
                if (emptyCount < totalAdd) {
                    totalUpdate = getDatabaseIntegration().removeListOldestTenantEventByTenant(tenantId, totalAdd - emptyCount);
                }
            }
            return totalUpdate;
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }

    }

    /**
     * The target pool is 10000 rows across the whole table: 0 existing gives 10000, 3000 gives
     * 7000, and 10000 or more gives 0.
     */
    private int countRowPreCreate() {
        int prepareCount = 0;
        int totalExist = gr.getInstanceCount(TenantEvents.class);
        if (totalExist == 0) {
            prepareCount = 10000;
        } else if (totalExist > 0 && totalExist < 10000) {
            prepareCount = 10000 - totalExist;
        }
        return prepareCount;
    }

    /**
     * Creates the missing rows inside a resolver write. The integration gets the current session's
     * JDBC connection with auto-commit off, so its inserts are not committed statement by
     * statement.
     */
    public void prepareEmptyData() throws TenantEventManagementException {
        try {
            int prepareCount = countRowPreCreate();
            if (prepareCount > 0) {
                gr.write(() -> {
                    Session session = sessionFactory.getCurrentSession();
                    Connection connection = HibernateUtils.getConnection(session);
                    connection.setAutoCommit(false);
                    getDatabaseIntegration().prepareEmptyData(connection, prepareCount);
                });
            }
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }

    }

    /**
     * Fetches up to batchSize ids of pre-created rows for insert() to overwrite. insert() handles
     * a shorter list by stopping when the ids run out.
     */
    public List<Long> getEmptyTenantEventIdList(int batchSize) throws TenantEventManagementException {
        try {
            return getDatabaseIntegration().getEmptyTenantEventIdList(batchSize);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Rows whose tenant is null are not counted.
     */
    public int getTotalTenantEvents() throws TenantEventManagementException {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NOT_NULL));
            return gr.getInstanceCount(TenantEvents.class, Filter.create().setCriteria(cris));
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Counts by tenant uuid through an alias join on tenant.
     */
    public int getTotalTenantEventsByTenant(String tid) throws TenantEventManagementException {
        try {
            return gr.getInstanceCount(TenantEvents.class, Restriction.withAlias("tenant"), "tenant.uuid", tid);

        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }
}
