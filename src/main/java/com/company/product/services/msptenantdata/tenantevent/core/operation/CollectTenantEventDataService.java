/*
 * Works out how many tenant events to collect in one turn and gathers them.
 * getTenantDataCollectEventLimit and getLatestAndOldestDateTime supply the per-tenant limit and
 * the stored time range, running as the master system. collect then sizes the batch with
 * getLimitCollectCount and, through doCollect, fetches the events and, on the first turn only, the
 * dismissed-state map. The result is wrapped in a TenantDataCollectResponse; debug mode only adds
 * l7info logging and does not change any number.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventCollectedData;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RenderingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectTenantEventDataService {
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private MtDataCollectService mtDataCollectService;

    /**
     * collect records within a range
     * @param collectCount already counter of collect event
     * @param latestDateTime the latest datetime of the event used in this collector
     * @param oldestDateTime the oldest datetime of the event used in this collector
     * @param limit the limit configured for the local tenant
     * @param totalRecords how many events are data-collected for the local tenant
     * @param enabledDebugMode is debug mode on
     */
    public TenantDataCollectResponse collect(int collectCount,
                                             DateTime latestDateTime,
                                             DateTime oldestDateTime,
                                             Integer limit,
                                             int totalRecords,
                                             boolean enabledDebugMode) {
        // Any Throwable from sizing or fetching becomes a failed response, so callers get a
        // response object rather than an exception.
        try {
            // The batch size is computed first and passed as currentRunCollectLimit. The
            // per-tenant limit passes through unchanged as totalCollectLimit.
            return TenantDataCollectResponse.finish(
                    doCollect(collectCount, latestDateTime, oldestDateTime, limit,
                    getLimitCollectCount(limit, totalRecords, latestDateTime, oldestDateTime, collectCount, enabledDebugMode),
                    enabledDebugMode));
        }catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }

    }

    /**
     * Returns the event count for this turn. That is a fixed first-time limit when there is no
     * latest time; otherwise it is the room left under the per-tenant limit, capped by the
     * per-turn constant.
     */
    private int getLimitCollectCount(Integer limit,
                                     int totalRecords,
                                     DateTime latestDateTime,
                                     DateTime oldestDateTime,
                                     int collectCount,
                                     boolean enabledDebugMode) {
        // The log text is built on every call but only written when debug mode is on.
        final StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(Lang.get("services.mt.tenant.data.collect.event.limit.each.turn.start",
                collectCount, limit, totalRecords, latestDateTime, oldestDateTime));

        // A null latest time selects the first-time limit, whatever the values of limit and
        // totalRecords.
        if (latestDateTime == null) {
            int firstLimit = CommonConstants.TENANT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT;
            logBuilder.append(Lang.get("services.mt.tenant.data.collect.event.limit.each.turn.first.time", firstLimit));

            if (enabledDebugMode) {
                alerter.l7info(logBuilder.toString(), new Object[]{});
            }
            return firstLimit;

        } else {
            // With no oldest time the whole limit counts as free; otherwise the stored events are
            // subtracted. Example: limit 3333, totalRecords 3000 and a non-null oldest time give
            // 333 free slots.
            int freeSlots = oldestDateTime == null ? limit : (limit - totalRecords);

            int defaultTurnLimit = CommonConstants.TENANT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT;
            // The per-turn constant caps each batch. If it were 500, 333 free slots would stay
            // 333, while a null oldest time with limit 3333 would be cut to 500.
            int result = Math.min(freeSlots, defaultTurnLimit);

            logBuilder.append(Lang.get("services.mt.tenant.data.collect.event.limit.each.turn.end",
                    freeSlots, defaultTurnLimit, result));

            if (enabledDebugMode) {
                alerter.l7info(logBuilder.toString(), new Object[]{});
            }
            return result;
        }
    }

    private TenantEventCollectedData doCollect(int collectCount,
                                               DateTime latestDateTime,
                                               DateTime oldestDateTime,
                                               Integer totalCollectLimit,
                                               int currentRunCollectLimit,
                                               boolean enabledDebugMode) throws EventServiceException {
        DateTime startTime = DateTime.now();
        // The time range and batch size go straight to the mining query, which decides how the
        // range selects events.
        List<TenantEventDto> tenantEventList = eventDataMiningService.getTenantEventsByCriteria(latestDateTime, oldestDateTime, currentRunCollectLimit);
        // The dismissed map is fetched only when collectCount is 1. Later turns carry an empty
        // map, so only the first turn's result holds dismissal state.
        Map<Long, Boolean> eventIdToDismissedMap = collectCount == 1 ? eventDataMiningService.getEventIdToDismissedMap() : Collections.EMPTY_MAP;
        if (enabledDebugMode) {
            alerter.l7info("services.mt.tenant.data.collect.event.finished",
                    new Object[]{collectCount, totalCollectLimit, currentRunCollectLimit, latestDateTime, oldestDateTime,
                            tenantEventList.size(), RenderingUtils.prettySeconds(startTime, DateTime.now())});
        }

        // The result carries its inputs alongside the events: totalCollectLimit,
        // currentRunCollectLimit and the same latest and oldest times that were queried.
        return new TenantEventCollectedData(tenantEventList, eventIdToDismissedMap, totalCollectLimit, currentRunCollectLimit, latestDateTime, oldestDateTime);
    }


    /**
     * @param tid the id of tenant
     * @return the newest datetime of tenant event
     */
    public DateTime getLatestDateTime(String tid) {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The tenant is looked up by uuid to get the internal id that the event service
                // queries by, inside a closure run as the master system.
                Tenant localTenant = tenantService.getTenantByUuid(tid);
                return (T) tenantEventService.getLatestDateTime(localTenant.getId());
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * @param tid the id of tenant
     * @param limit the limit collect events of this tenant
     */
    public Pair<DateTime, DateTime> getLatestAndOldestDateTime(String tid, int limit) {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Tenant localTenant = tenantService.getTenantByUuid(tid);
                // This is the same uuid-to-id lookup as getLatestDateTime, with the limit
                // forwarded to the event service. The operation class reads the pair's first value
                // as the latest time and the second as the oldest.
                return (T) tenantEventService.getLatestAndOldestDateTime(localTenant.getId(), limit);
            }
        }.runAsMasterSystemNoException();
    }


    public Integer getTenantDataCollectEventLimit(TenantDataCollectRequest request) {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Counts the tenants that are currently collectable; the global event limit is
                // shared among them.
                int totalAvailableTenant = mtDataCollectService.countTenantDataCollectable();
                int limit = CommonConstants.TENANT_DATA_COLLECT_EVENT_LIMIT;
                // Integer division splits the global limit evenly and drops the remainder, so
                // 10000 across 3 tenants gives 3333. With no collectable tenants the result is 0,
                // which avoids dividing by zero.
                Integer count = totalAvailableTenant > 0 ? limit / totalAvailableTenant : 0;
                if (request.getTenantDataCollectInfo().isEnabledDebugMode()) {
                    alerter.l7info(Options.prefixedBy(request.getTenantDataCollectInfo(), request.getTenantDataCollectInfo().getName()),
                            "services.mt.tenant.data.collect.event.limit.info",
                            new Object[]{request.toString(), totalAvailableTenant, limit, count});
                }
                // The unchecked cast to T relies on the caller expecting an Integer.
                return (T) count;
            }
        }.runAsMasterSystemNoException();
    }

}
