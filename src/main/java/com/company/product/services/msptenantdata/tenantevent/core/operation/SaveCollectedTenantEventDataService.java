package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.dto.Pair;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventCollectedData;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.constants.CommonConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Saves the events collected from a tenant in one turn: the tenant's stored events that are gone
 * (first turn) or beyond its limit are removed, room is made for the new ones, they are written
 * into pre-created empty rows, and the table as a whole is kept under the global limit.
 */
@Service
public class SaveCollectedTenantEventDataService {

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private BatchInsertTenantEventService batchInsertTenantEventService;

    /**
     * Null collected data stores nothing but still reports success; any failure becomes a failed
     * response.
     */
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        try {
            final TenantEventCollectedData collectedData = (TenantEventCollectedData) request.getCollectedData();
            if (collectedData == null) {
                return TenantDataCollectedSaveResponse.succeed();
            }
            final DateTime startTime = DateTime.now();
            final TenantDataCollectInfo tenantInfo = request.getTenantDataCollectDto();
            final boolean debugMode = request.isDebugMode();
            final int limit = collectedData.getLimit() != null ? collectedData.getLimit() : CommonConstants.TENANT_DATA_COLLECT_EVENT_LIMIT;
            final Map<Long, Boolean> eventIdToDismissedMap = collectedData.getEventIdToDismissedMap() != null
                    ? collectedData.getEventIdToDismissedMap() : Collections.emptyMap();
            final List<TenantEventDto> events = collectedData.getTenantEventDtos() != null
                    ? collectedData.getTenantEventDtos() : Collections.emptyList();

            Pair<Integer, Integer> removedAndLeft = tenantEventService.removeNotExistTenantEventInTenant(
                    tenantInfo.getUuid(), tenantInfo.getId(), eventIdToDismissedMap, limit, request.getCount());

            int inserted = 0;
            if (CollectionUtils.isNotNullAndNotEmpty(events)) {
                tenantEventService.prepareEmptyData();
                int freed = tenantEventService.runUpdateEmptyBeforeInsert(tenantInfo.getId(), events.size(), limit);
                int before = tenantEventService.getTotalTenantEventsByTenant(tenantInfo.getUuid());
                batchInsertTenantEventService.insert(tenantInfo, events, debugMode);
                inserted = Math.max(0, tenantEventService.getTotalTenantEventsByTenant(tenantInfo.getUuid()) - before);
                if (debugMode) {
                    alerter.l7info(Options.prefixedBy(tenantInfo, tenantInfo.getName()),
                            "services.mt.tenant.data.collect.event.room.made", freed, events.size());
                }
            }

            int removedGlobally = tenantEventService.runRemoveOldestTenantEventList();

            if (debugMode) {
                alerter.l7info(Options.prefixedBy(tenantInfo, tenantInfo.getName()),
                        "services.mt.tenant.data.collect.event.save.finished",
                        request.getCount(),
                        removedAndLeft.getOne(),
                        removedAndLeft.getTwo(),
                        inserted,
                        removedGlobally,
                        RenderingUtils.prettySeconds(startTime, DateTime.now()));
            }
            return TenantDataCollectedSaveResponse.succeed(inserted);
        } catch (Throwable t) {
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }
}
