/*
 * Collects tenant events for data collection. For a local tenant it works out a per-tenant event
 * limit and the stored latest and oldest event times, then hands the collection to
 * CollectTenantEventDataService. For a remote tenant it works out the same inputs here but fetches
 * the events through MspPreLoadService. That remote call passes either one request object or
 * separate arguments, depending on proxy compatibility. Saving goes straight to
 * SaveCollectedTenantEventDataService, and both collect paths turn any Throwable into a failed
 * response instead of throwing.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.TenantEventManagement;
import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.TenantEventCollectRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.msp.httpproxy.core.HttpProxyServerService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventCollectedData;
import com.company.product.services.util.logging.Alerter;

import java.util.function.Function;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup of this bean name. The
 * instance holds only injected services, so it keeps no per-call state.
 */
@Component(CollectTenantEventDataOperation.BEAN_NAME)
@Scope("prototype")
public class CollectTenantEventDataOperation implements CollectTenantDataOperationIntegration {
    public static final String BEAN_NAME = "CollectTenantEventDataOperation";

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    private CollectTenantEventDataService tenantEventCollectOperationService;

    @Autowired
    private SaveCollectedTenantEventDataService saveCollectedTenantEventDataService;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private HttpProxyServerService httpProxyServerService;

    @Override // collect records within a range for local
    public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request) {
        try {
            // The limit is the global event limit split across collectable tenants. It must be
            // computed before the latest/oldest lookup, which takes it as an argument.
            int limit = tenantEventCollectOperationService.getTenantDataCollectEventLimit(request);
            // getOne is the latest event time and getTwo the oldest. A null pair is passed on as
            // two nulls, and a null latest time makes the service use its first-time limit.
            Pair<DateTime, DateTime> latestOldestDateTime = tenantEventCollectOperationService.getLatestAndOldestDateTime(request.getTenantId(), limit);
            // The tenant's total stored event count is fetched separately and passed in, so the
            // service can subtract it from the limit when an oldest time exists.
            return tenantEventCollectOperationService.collect(request.getCollectCount(),
                    latestOldestDateTime != null ? latestOldestDateTime.getOne() : null,
                    latestOldestDateTime != null ? latestOldestDateTime.getTwo() : null,
                    limit,
                    tenantEventService.getTotalTenantEventsByTenant(request.getTenantId()),
                    request.getTenantDataCollectInfo().isEnabledDebugMode());
        } catch (Throwable t) {
            // Catching Throwable rather than Exception means errors also come back as a failed
            // response instead of propagating to the caller.
            return TenantDataCollectResponse.failedWithException(t);
        }
    }
    @Override // collect records within a range for remote
    public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request) {
        try {
            TenantEventCollectedData collectedData;
            // The limit, time range and total count are always computed on this side and sent to
            // the remote call as arguments, on both branches below.
            int limit = tenantEventCollectOperationService.getTenantDataCollectEventLimit(request);
            Pair<DateTime, DateTime> latestOldestDateTime = tenantEventCollectOperationService.getLatestAndOldestDateTime(request.getTenantId(), limit);
            String tid = request.getTenantId();
            // The branch decides the call shape. When isCompatibleSupport is true for the tenant,
            // the values travel in one TenantEventCollectRequest. Otherwise they are sent as
            // separate arguments, in a fixed order that the named remote method must accept.
            if(httpProxyServerService.isCompatibleSupport(tid)){
                TenantEventCollectRequest collectRequest = new TenantEventCollectRequest();
                collectRequest
                        .setLatestDateTime(latestOldestDateTime != null ? latestOldestDateTime.getOne() : null)
                        .setOldestDateTime(latestOldestDateTime != null ? latestOldestDateTime.getTwo() : null)
                        .setCollectCount(request.getCollectCount())
                        .setLimitCollect(limit)
                        .setTotalRecords(tenantEventService.getTotalTenantEventsByTenant(tid))
                        .setEnabledDebugMode(request.getTenantDataCollectInfo().isEnabledDebugMode());
                // The timeout is the constant multiplied by 1000 * 60, so a constant of 5 gives
                // 300000. converter turns the returned CollectTenantEventDataResponse into
                // TenantEventCollectedData.
                collectedData =
                        mspPreLoadService.getDataFrom(
                                TenantEventManagement.class.getSimpleName(),
                                "collectTenantEventDataInCompatibilityMode",
                                tid,
                                1000 * 60 * CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME,
                                converter,collectRequest
                        );
            }else{
                // This sends the same values as the compatibility branch, but in the order latest,
                // oldest, collect count, limit, total, debug flag. That differs from the local
                // collect call, which takes the collect count first.
                collectedData =
                        mspPreLoadService.getDataFrom(
                                TenantEventManagement.class.getSimpleName(),
                                "collectTenantEventData",
                                request.getTenantId(),
                                1000 * 60 * CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME,
                                converter,
                                latestOldestDateTime != null ? latestOldestDateTime.getOne() : null,
                                latestOldestDateTime != null ? latestOldestDateTime.getTwo() : null,
                                request.getCollectCount(),
                                limit,
                                tenantEventService.getTotalTenantEventsByTenant(request.getTenantId()),
                                request.getTenantDataCollectInfo().isEnabledDebugMode()
                        );
            }

            // On the local path the service wraps its own result; here the remote data is wrapped
            // into a finished response by this method.
            return TenantDataCollectResponse.finish(collectedData);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }
    @Override // save collected result
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        // There is no try/catch here, so failures from the save service reach the caller, unlike
        // the two collect methods.
        return saveCollectedTenantEventDataService.save(request);
    }

    /**
     * convert {@link CollectTenantEventDataResponse} to {@link TenantEventCollectedData}
     */
    private static final Function<CollectTenantEventDataResponse, TenantEventCollectedData> converter =
            response -> new TenantEventCollectedData(
                    response.getTenantEventDtoList(),
                    response.getEventIdToDismissedMap(),
                    response.getLimit(),
                    response.getCurrentBatchLimit(),
                    response.getLatestDateTime(),
                    response.getOldestDateTime()
            );
}
