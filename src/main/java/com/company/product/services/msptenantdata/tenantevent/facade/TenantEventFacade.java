/*
 * Handles the remote API calls that collect, list and dismiss tenant events on the master side.
 * The two collect calls pass their arguments to the collect service and copy its result, failure
 * data, event DTOs and batch window into a response. Listing converts the request's filter twice:
 * into a tenant-event filter that always gets a name exclusion, and into an event filter with the
 * tenant criteria stripped. The tenant criteria then decide which of the two filters are passed
 * on. Dismissal routes each tenant id three ways: handled locally, forwarded to the remote tenant
 * through the preload service under an API method name, or run as system for that tenant. Every
 * public method wraps any Throwable in EventManagementException.
 */
package com.company.product.services.msptenantdata.tenantevent.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.event.EventManagementException;
import com.company.product.api.services.msptenantdata.tenantevent.TenantEventManagement;
import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.GetTenantEventResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.GetTenantEventsRequest;
import com.company.product.api.services.msptenantdata.tenantevent.call.TenantEventCollectRequest;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventListDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventCollectedData;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEventsFilter;
import com.company.product.services.msptenantdata.tenantevent.core.operation.CollectTenantEventDataService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(TenantEventManagement.class)
public class TenantEventFacade implements TenantEventManagement {

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private CollectTenantEventDataService tenantEventCollectOperationService;

    @Autowired
    private EventService eventService;

    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    private MtDataCollectService mtDataCollectService;

    @Autowired
    private GenericResolver gr;

    /**
     * Event-name field key used both to add the exclusion criterion and to detect one already
     * present, so the two checks always match on the same field.
     */
    private final static String TENANT_EVENT_FILTER_EVENT_NAME = TenantEventsFilter.EVENTNAME.getField();

    /**
     * Passes the window and limits straight to the collect service and maps its outcome into the
     * API response. setLimit echoes the caller's limitCollect, while setCurrentBatchLimit and the
     * two date bounds come from the collected data.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public CollectTenantEventDataResponse collectTenantEventData(DateTime latestDateTime, DateTime oldestDateTime, int collectCount,
            Integer limitCollect, int totalRecords, boolean enabledDebugMode)  throws EventManagementException {
        try{
            TenantDataCollectResponse collected  = tenantEventCollectOperationService.collect(collectCount, latestDateTime, oldestDateTime,
                    limitCollect, totalRecords, enabledDebugMode);
            // The collected data is cast to TenantEventCollectedData. A ClassCastException here is
            // caught below and rethrown as EventManagementException like any other failure.
            TenantEventCollectedData collectedData = (TenantEventCollectedData) collected.getCollectedData();
            return new CollectTenantEventDataResponse()
                            .setResult(DtoHelperService.convertTo(CollectTenantEventDataResponse.RESULT.class, collected.getResult()))
                            .setFailedReason(collected.getFailedReason())
                            .setThrowable(collected.getThrowable())
                            .setTenantEventDtoList(convertToTenantEventDto(collectedData))
                            .setEventIdToDismissedMap(collectedData.getEventIdToDismissedMap())
                            .setLimit(limitCollect)
                            .setCurrentBatchLimit(collectedData.getCurrentBatchLimit())
                            .setLatestDateTime(collectedData.getLatestDateTime())
                            .setOldestDateTime(collectedData.getOldestDateTime());
        }catch(Throwable t){
            throw new EventManagementException(t);
        }
    }

    /**
     * Same mapping as collectTenantEventData, but every argument is read from a single request
     * object. The response fields are filled in the same way, with the limit taken from
     * request.getLimitCollect().
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public CollectTenantEventDataResponse collectTenantEventDataInCompatibilityMode(TenantEventCollectRequest request)
            throws EventManagementException {
        try{
            TenantDataCollectResponse collected  = tenantEventCollectOperationService.collect(request.getCollectCount(),
                    request.getLatestDateTime(), request.getOldestDateTime(), request.getLimitCollect(), request.getTotalRecords(),
                    request.isEnabledDebugMode());
            TenantEventCollectedData collectedData = (TenantEventCollectedData) collected.getCollectedData();
            return new CollectTenantEventDataResponse()
                            .setResult(DtoHelperService.convertTo(CollectTenantEventDataResponse.RESULT.class, collected.getResult()))
                            .setFailedReason(collected.getFailedReason())
                            .setThrowable(collected.getThrowable())
                            .setTenantEventDtoList(convertToTenantEventDto(collectedData))
                            .setEventIdToDismissedMap(collectedData.getEventIdToDismissedMap())
                            .setLimit(request.getLimitCollect())
                            .setCurrentBatchLimit(collectedData.getCurrentBatchLimit())
                            .setLatestDateTime(collectedData.getLatestDateTime())
                            .setOldestDateTime(collectedData.getOldestDateTime());
        }catch(Throwable t){
            throw new EventManagementException(t);
        }
    }

    /**
     * Returns a page of tenant events plus a flag that is true once the stored tenant event count
     * has reached the collect limit.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public GetTenantEventResponse getListTenantEvents(GetTenantEventsRequest request) throws EventManagementException {
        try {

            Filter filter = FilterUtils.convertCriteria(TenantEventsFilter.class, request.getFilter());
            // The exclusion is added only to this tenant-event filter. The event filter built
            // later by convertToEventFilter is made from request.getFilter() and does not carry
            // it.
            excludeNewLicenseInstalledTenantEvent(filter);

            ListResult list;
            boolean hasFilterByTenant = false;
            boolean hasFilterByMaster = false;

            // True when any tenant criterion has exactly the single value "0". For tenant IN ("0")
            // it is true, and for tenant IN ("0","a") it is false.
            boolean onlyFilterByMaster = request.getFilter().getCriteria().stream().anyMatch(e -> {
                if(e.getName()!=null && e.getName().equalsIgnoreCase(TenantEventsFilter.TENANT.getField())
                       && e.getValues().size() == 1 && e.getValues().contains("0")) {
                    return true;
                }
                return false;
            });

            // When onlyFilterByMaster is true, both flags stay false. The first branch below is
            // then taken without checking them.
            if (!onlyFilterByMaster) {
                hasFilterByTenant = request.getFilter().getCriteria().stream().anyMatch(e -> {
                    if(e.getName()!=null && e.getName().equalsIgnoreCase(TenantEventsFilter.TENANT.getField())){
                        return true;
                    }
                    return false;
                });
                // Unlike onlyFilterByMaster, this only needs "0" among the values. Tenant IN
                // ("0","a") sets both hasFilterByTenant and hasFilterByMaster.
                hasFilterByMaster = request.getFilter().getCriteria().stream().anyMatch(e -> {
                    if(e.getName()!=null && e.getName().equalsIgnoreCase(TenantEventsFilter.TENANT.getField())
                            && e.getValues().contains("0")){
                        return true;
                    }
                    return false;
                });
            }

            Collection<String> connectedTenantUuidList = remoteTenantConnectionInfoService.getConnectedTenantUuids();
            Set<Long> actualEnabledTenantIds = multitenancyInfoService.getActualEnabledTenantIds();

            // Three cases. With only "0", the tenant-event filter is null and only the event
            // filter is used. With tenant criteria that never include "0", only the tenant-event
            // filter is used. In all other cases, including no tenant criterion at all, both
            // filters are passed.
            if(onlyFilterByMaster){
                // convertToEventFilter calls setCriteria and setSort on request.getFilter()
                // itself. The tenant-event filter must therefore be converted at the top of the
                // method, before this call runs.
                Filter filter1 = convertToEventFilter(request.getFilter());
                list = tenantEventService.getTenantEventsByCriteria(null, filter1, connectedTenantUuidList, actualEnabledTenantIds);
            }
            else if (hasFilterByTenant && !hasFilterByMaster) {
                list = tenantEventService.getTenantEventsByCriteria(filter, null, connectedTenantUuidList, actualEnabledTenantIds);
            }
            else
            {
                Filter filter1 = convertToEventFilter(request.getFilter());
                list = tenantEventService.getTenantEventsByCriteria(filter, filter1, connectedTenantUuidList, actualEnabledTenantIds);
            }
            Integer limit = CommonConstants.TENANT_DATA_COLLECT_EVENT_LIMIT;
            // The comparison is inclusive. With limit L, a total of exactly L already sets the
            // "limit reached" flag.
            int totalCollectedIssues = tenantEventService.getTotalTenantEvents();
            return new GetTenantEventResponse(list.getList(), list.getTotalCount(),
                       DatetimeUtils.getCurrentDatetime(), totalCollectedIssues >= limit);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Returns an immutable empty list when the collected data or its DTO list is null. Otherwise
     * it returns the collector's own list object.
     */
    private List<TenantEventDto> convertToTenantEventDto(TenantEventCollectedData collectedData){
        if(collectedData == null || collectedData.getTenantEventDtos() == null){
            return Collections.<TenantEventDto>emptyList();
        }else{
            return collectedData.getTenantEventDtos();
        }
    }

    /**
     * Appends eventName NEQ "licensing.new.installed" unless an identical criterion already exists
     * at any nesting depth, so calling it twice adds only one criterion. A null filter is ignored,
     * and a null criteria list is replaced by a new list first.
     */
    private void excludeNewLicenseInstalledTenantEvent(Filter filter) {
        if (filter == null || containsNewLicenseInstalledTenantEventExclusion(filter.getCriteria())) {
            return;
        }

        if (filter.getCriteria() == null) {
            filter.setCriteria(new ArrayList<FilterCriterion>());
        }
        filter.getCriteria().add(FilterCriterion.create(TENANT_EVENT_FILTER_EVENT_NAME,
            FilterCriterion.TYPE.NEQ, "licensing.new.installed"));
    }

    /**
     * Searches the criteria depth first, following each criterion's nested getCriteria(). The name
     * is matched ignoring case, while the type and value must match exactly. Null entries and null
     * lists are skipped.
     */
    private boolean containsNewLicenseInstalledTenantEventExclusion(List<FilterCriterion> criteria) {
        if (criteria == null) {
            return false;
        }

        for (FilterCriterion criterion : criteria) {
            if (criterion == null) {
                continue;
            }
            if (TENANT_EVENT_FILTER_EVENT_NAME.equalsIgnoreCase(criterion.getName())
                && FilterCriterion.TYPE.NEQ.equals(criterion.getType())
                && "licensing.new.installed".equals(criterion.getValue())) {
                return true;
            }
            if (containsNewLicenseInstalledTenantEventExclusion(criterion.getCriteria())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tenant-event row is dismissed through tenantEventService only in the else branch. For a
     * tid that isMasterTenant accepts, only the event itself is dismissed.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public void dismissTenantEvent(final Long tenantEventId, final Long eventId, String tid)
            throws EventManagementException {
        try {
            if(multitenancyInfoService.isMasterTenant(tid)) {
                dismissEvent(eventId);
            }
            else {
                if(multitenancyInfoService.isRemoteTenant(tid)) {
                    dismissEventForRemoteTenantById(tid, eventId);
                }
                else {
                    // A tenant that is neither master nor remote has dismissEvent run inside
                    // RunAsClosure.runAsSystem for that tid. An exception from it propagates and
                    // is wrapped below, so the tenant-event row is then not dismissed.
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            dismissEvent(eventId);
                            return null;
                        }
                    }.runAsSystem(tid);
                }
                tenantEventService.dismissTenantEvent(tenantEventId);
            }
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }


    /**
     * Invokes the method named "dismissTenantEventById" through the preload service. The string
     * must stay equal to that public method's name, or the remote call no longer reaches it.
     */
    private void dismissEventForRemoteTenantById(String tid, Long eventId) throws EventManagementException {
        try {
            mspPreLoadService.getDataFrom(TenantEventManagement.class.getSimpleName(), "dismissTenantEventById", tid, null,
                    eventId);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }
    /**
     * Target of the remote call made by dismissEventForRemoteTenantById. It dismisses the event in
     * the context where it runs and touches no tenant-event rows.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public void dismissTenantEventById(Long id) throws EventManagementException {
        try {
            dismissEvent(id);

        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * An id that fails isValidId returns without doing anything. An id whose event is missing or
     * not dismissible is also a silent no-op rather than an error.
     */
    private void dismissEvent(Long eventId) throws EventManagementException {
        try {
            if(!ValidationUtils.isValidId(eventId)) {
                return;
            }
            Event event = gr.get(Event.class, eventId);
            if (event != null && event.getDismissible()) {
                eventService.dismissAlarm(event);
            }
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public void dismissTenantEventsWithCriteria(DataFilter dataFilter) throws EventManagementException {
        try {

            // Collects every tenant criterion, and only those, by case-insensitive name match.
            final List<DataFilterCriterion> criteria = dataFilter.getCriteria().stream()
                    .filter(e -> TenantEventsFilter.TENANT.getField().equalsIgnoreCase(e.getName()))
                    .collect(Collectors.toList());
            // Starts as the same object as dataFilter, not a copy. It is replaced below by
            // whatever setCriteria returns.
            DataFilter filter = dataFilter;
            List<String> tids = new ArrayList<>();
            // Converted before the tenant criteria are removed from dataFilter below, so tenant
            // event rows are dismissed with the caller's full criteria.
            Filter tenantEventFilter = FilterUtils.convertCriteria(TenantEventsFilter.class, dataFilter);

            if(criteria.size() > 0){
                // The values of every tenant criterion are used, and every tenant criterion is
                // removed below. With [tenant IN (a,b), tenant IN (c)], tids is [a,b,c].
                tids = criteria.stream().flatMap(y ->y.getValues().stream()).distinct().collect(Collectors.toList());
                List<DataFilterCriterion> criteriaWithoutTenant = dataFilter.getCriteria().stream()
                        .filter(e -> !TenantEventsFilter.TENANT.getField().equalsIgnoreCase(e.getName()))
                        .collect(Collectors.toList());

                filter = filter.setCriteria(criteriaWithoutTenant);

                for (String tid : tids)
                {
                    // For the tid that isMasterTenant accepts, events are dismissed in the current
                    // context, using the filter without tenant criteria.
                    if(multitenancyInfoService.isMasterTenant(tid))
                    {
                        eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, filter));
                    }
                    else{
                        // Copied into a final local because the anonymous RunAsClosure below can
                        // only capture effectively final variables, and filter is reassigned
                        // above.
                        final DataFilter finalFilter = filter;
                        if(multitenancyInfoService.isRemoteTenant(tid)) {
                            dismissEventForRemoteTenantWithCriteria(tid, finalFilter);
                        }
                        else
                        {
                            // Uses runAsSystemNoException here, whereas dismissTenantEvent uses
                            // runAsSystem for the same per-tenant dismissal.
                            new RunAsClosure() {
                                @Override
                                public <T> T execute() throws Exception {
                                    eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, finalFilter));
                                    return null;
                                }
                            }.runAsSystemNoException(tid);
                        }
                    }
                }
            }
            else {
                // With no tenant criterion, each enabled tenant is processed with the caller's
                // unmodified dataFilter. Remote ones are forwarded, the rest run as system.
                Collection<Tenant> enabledList = mtDataCollectService.getEnabledTenantList();
                for (Tenant t : enabledList) {
                    String tid = t.getUuid();
                    if(multitenancyInfoService.isRemoteTenant(tid)) {
                        dismissEventForRemoteTenantWithCriteria(tid, dataFilter);
                        continue;
                    }
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, dataFilter));
                            return null;
                        }
                    }.runAsSystemNoException(t.getUuid());
                }
                // After the per-tenant loop, the same filter is also applied once in the current
                // context.
                eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, dataFilter));
            }
             // Uses the conversion made before any criteria were removed from dataFilter.
             tenantEventService.dismissTenantEventsWithCriteria(tenantEventFilter);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Forwards the filter to the remote tenant's "dismissTenantEventWithCriteria". The string must
     * match that public method's name below.
     */
    private void dismissEventForRemoteTenantWithCriteria(String tid, DataFilter dataFilter) throws EventManagementException {
        try {
            mspPreLoadService.getDataFrom(TenantEventManagement.class.getSimpleName(), "dismissTenantEventWithCriteria",
                    tid, null, dataFilter);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Target of dismissEventForRemoteTenantWithCriteria. It applies the filter as an event filter
     * in its own context, with no tenant routing and no tenant-event rows.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public void dismissTenantEventWithCriteria(DataFilter dataFilter) throws EventManagementException {
        try {

            eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, dataFilter));

        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Reuses getListTenantEvents and drops its limit-reached flag. An EventManagementException
     * thrown by it is caught here and wrapped a second time.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public TenantEventListDto<TenantEventDto> listEvents(GetTenantEventsRequest request) throws EventManagementException {
        try{
           GetTenantEventResponse response =  getListTenantEvents(request);
           return new TenantEventListDto(response.getItems(), response.getTotal(), response.getServerTime());
        }catch(Throwable t){
            throw new EventManagementException(t);
        }
    }


    /**
     * Strips tenant criteria, keeping those with a null name. If every criterion is a tenant
     * criterion, nothing is stripped: [tenant = "0"] alone is converted with that criterion still
     * in place. The sort is kept only if it resolves through the sortable map and is not a
     * two-level sort; otherwise it is cleared. The passed DataFilter is changed in place.
     */
    private Filter convertToEventFilter(DataFilter filter) throws NoSuchFieldException {
        DataFilter finalFilter = filter;
        final List<DataFilterCriterion> criteriaWithoutTenant = filter.getCriteria().stream()
                .filter(e -> e.getName() == null || !e.getName().equalsIgnoreCase(TenantEventsFilter.TENANT.getField()))
                .collect(Collectors.toList());

        if(!criteriaWithoutTenant.isEmpty()){
            finalFilter.setCriteria(criteriaWithoutTenant);
        }

        if (finalFilter.getSort() != null) {
            String safeSortCol = FilterUtils.validateAndResolveSortColumn(TenantEventsFilter.getSortableMap(), finalFilter.getSort(), null);
            if (null != safeSortCol && !TenantEventsFilter.isTwoLevelSort(safeSortCol)) {
                finalFilter.setSort(safeSortCol);
            } else {
                finalFilter.setSort(null);
            }
        }
        return FilterUtils.convertCriteria(EventFilter.class, finalFilter);
    }

}
