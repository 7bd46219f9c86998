/*
 * Serves the remote event-management API by converting API enums and filters into the service
 * layer's types and passing them to the event, data-mining, job and group services. Group requests
 * are resolved into the jobs of the group and of the groups returned for it, and alarms are then
 * cleared or queried for those jobs. Event listings go through prepareEventFilter, which stores
 * the filter back on the request and may add a criterion hiding the licensing.new.installed event.
 * The query then runs, and each event is screened by job-type view permission before it is turned
 * into a DTO. Failures inside each method's try block surface as EventManagementException.
 */
package com.company.product.services.event.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.EventManagement;
import com.company.product.api.services.event.EventManagementException;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventCounterHolderDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventListDto;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.api.services.event.dto.GetAlarmSnapshotRequest;
import com.company.product.api.services.event.dto.GetEventsCountResponse;
import com.company.product.api.services.event.dto.GetEventsRequest;
import com.company.product.api.services.event.dto.GetEventsResponse;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.msp.standalone.core.MspAllocatedLicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.instrumentation.RunOneAtATime;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Exposed through the remoting layer as the EventManagement action; every endpoint is flagged
 * isMasterTenantAllowed and guarded by either PERMISSION_VIEW_EVENTS or PERMISSION_MANAGE_EVENTS.
 */
@Service
@RemotingApiAction(EventManagement.class)
public class EventFacade implements EventManagement {

    @Autowired
    private EventService eventService;

    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private JobService jobService;

    @Autowired
    private GroupService groupService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private EventDtoHelperService eventDtoHelperService;

    /**
     * Consulted only by shouldHideNewLicenseInstalledEvent, where an active allocated license is
     * one of the two conditions that hide licensing.new.installed events.
     */
    @Autowired
    private MspAllocatedLicenseService mspAllocatedLicenseService;

    /**
     * Criterion name under which the event-name exclusion is sent; prepareEventFilter adds it and
     * containsNewLicenseInstalledExclusion matches it case-insensitively, so both must keep using
     * this one constant.
     */
    private static final String EVENT_FILTER_NAME = EventFilter.NAME.name();

    /**
     * Clears alarms for one resource type and picks the scope from type and id: jobs by id, other
     * non-group types by id or across the whole type, and groups through the jobs they contain.
     * Any failure, conversion errors included, is rethrown as EventManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void dismissEvents(ApiConstants.TYPE type, @N Long id,
                              @N ApiConstants.EVENT_SEVERITY severity,
                              @N String searchPhrase) throws EventManagementException {
        try {
            // The API severity is mapped to the platform enum once and reused by the job, type and
            // group branches; the clear-all branches ignore it.
            final PlatformEventConstants.SEVERITY targetSeverity =
                    DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, severity);

            if (ApiConstants.TYPE.JOB.equals(type)) {
                // For JOB, an id that fails isValidId clears every job alarm regardless of
                // severity.
                if (!ValidationUtils.isValidId(id)) {
                    eventService.clearAllJobAlarms(true);
                    return;
                }
                eventService.clearJobAlarms(targetSeverity, true, id);
                return;
            }

            // Every remaining type except GROUP is cleared by resource type, and an invalid id is
            // passed as null instead of the raw value.
            if (!ApiConstants.TYPE.GROUP.equals(type)) {
                final ResourceConstants.TYPE targetType = DtoHelperService.convertTo(ResourceConstants.TYPE.class, type);
                eventService.clearAlarms(targetType, ValidationUtils.isValidId(id) ? id : null,
                        targetSeverity, true);
                return;
            }

            // GROUP uses its own sentinel test rather than isValidId: a null id or -1 clears all
            // job alarms, the same effect as JOB without a valid id.
            if (id == null || id == -1) {
                eventService.clearAllJobAlarms(true);
                return;
            }

            final Group parent = gr.get(Group.class, id);
            final List<Group> allInvolvedGroups = groupService.getByGroup(parent, true);
            // The parent is appended to the groups getByGroup returns so that jobs placed directly
            // in it are included; this mutates the returned list, which therefore has to be
            // modifiable.
            allInvolvedGroups.add(parent);
            List<Job> jobs = jobService.getByGroup(allInvolvedGroups);
            // When the groups hold no jobs, nothing is cleared and the method falls through to
            // return.
            if (!jobs.isEmpty()) {
                final Long[] targetIds = CommonUtils.extractIds(jobs);
                eventService.clearJobAlarms(targetSeverity, true, targetIds);
                return;
            }
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Dismisses alarms matched by event source, an optional long parameter and any number of
     * severities.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void dismissEventsWithSource(ApiConstants.EVENT_SOURCE source, Long lParam,
                                        ApiConstants.EVENT_SEVERITY... severities)
            throws EventManagementException {
        try {
            List<PlatformEventConstants.SEVERITY> targetSeverities = new ArrayList<>();
            // A null varargs array yields an empty severity list rather than an error;
            // dismissAlarmWithSource decides what an empty list selects.
            if (severities != null) {
                for (ApiConstants.EVENT_SEVERITY severity : severities) {
                    targetSeverities.add(DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, severity));
                }
            }

            // The source is passed as its enum ordinal, so reordering the EVENT_SOURCE constants
            // would change which alarms match; a null source is passed as null.
            eventService.dismissAlarmWithSource(source != null
                            ? source.ordinal() : null,
                    targetSeverities, lParam);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Converts the UI DataFilter into an EventFilter-based filter and lets the data-mining service
     * dismiss the events that match it.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void dismissEventsWithCriteria(DataFilter dataFilter) throws EventManagementException {
        try {
            eventDataMiningService.dismissEventsWithCriteria(FilterUtils
                    .convertCriteria(EventFilter.class, dataFilter));
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Dismisses a single event. An id that fails isValidId returns silently, and so does a null
     * result or an event whose getDismissible is false, so the caller gets no signal that nothing
     * changed.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void dismissEvent(Long id) throws EventManagementException {
        try {
            if (!ValidationUtils.isValidId(id)) {
                return;
            }
            final Event event = gr.get(Event.class, id);
            if (event != null && event.getDismissible()) {
                eventService.dismissAlarm(event);
            }
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Returns the event's custom info bytes decoded as UTF-8, or null for an invalid id or a null
     * lookup result.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public String getCustomInfo(final Long id) throws EventManagementException {
        try {
            if (!ValidationUtils.isValidId(id)) {
                return null;
            }
            final Event event = gr.get(Event.class, id);
            return event != null ? new String(event.getCustomInfo(), StandardCharsets.UTF_8)
                    : null;
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Runs getCustomInfo inside a RunAsClosure through runAsSystemNoException with the given tid,
     * then casts the generic result back to String.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public String getCustomTenantEventInfo(final Long id, String tid) throws EventManagementException {
        try {
            return (String) new RunAsClosure() {
                @Override
                @SuppressWarnings("squid:S1166")
                public <T> T execute() throws Exception {
                    return (T)getCustomInfo(id);
                }
            }.runAsSystemNoException(tid);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Builds an alarm count snapshot for a job, a group or a monitoring target; any other request
     * type falls through the switch and returns null. JOB and GROUP read only the first target id,
     * and a null or empty array makes that index fail, which is rethrown as
     * EventManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public AlarmsJobSnapshotDto getCountAlarmSnapshot(GetEventsRequest request) throws EventManagementException {
        try {
            AlarmsJobSnapshotDto result = null;
            switch (request.getType()) {
                case JOB:
                    result = eventDataMiningService.getCountJobAlarms(request.getTargetIds()[0]);
                    break;

                case GROUP:
                    // getJobsByGroupId returns null when the group has no jobs and an empty list
                    // for id -1 when jobs exist; both are handed straight to the data-mining
                    // service.
                    final Collection<Job> jobs = getJobsByGroupId(request.getTargetIds()[0]);
                    result = eventDataMiningService.getCountJobAlarmSnapshot(jobs);
                    break;

                case MONITORING:
                    result = eventDataMiningService.getCountMonitoringAlarmSnapshot(request.getTargetVid());
                    break;

            }

            return result;
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Returns a page of alarms for the requested resource type; JOB and JOB_EXECUTION can include
     * dismissed ones. The null-request and target-id checks run before the try block, so their
     * failures are not wrapped in EventManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public AlarmsJobSnapshotDto getAlarmSnapshot(GetAlarmSnapshotRequest request) throws EventManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        Long[] targetIds = null;
        Long firstTargetId = null;
        // TENANT and MONITORING skip target-id validation, which leaves targetIds and
        // firstTargetId null; every other type needs at least one id and reads only the first.
        if (request.getType() != ApiConstants.TYPE.TENANT && !ApiConstants.TYPE.MONITORING.equals(request.getType())) {
            ValidationUtils.isNotEmpty(request.getTargetIds(), "common.error.empty.value", "request.targetIds");
            targetIds = request.getTargetIds();
            firstTargetId = targetIds[0];
        }
        try {
            // targetSeverity is read by the JOB, JOB_EXECUTION, TENANT and AUTO_UPDATE_EXECUTION
            // branches, while targetType is read only by TENANT.
            final PlatformEventConstants.SEVERITY targetSeverity =
                    DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, request.getSeverity());
            final ResourceConstants.TYPE targetType =
                    DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType());
            AlarmsJobSnapshotDto monitoringAlarms;
            switch (request.getType()) {
                case JOB:
                    // includeDismissedItems selects getAllJobAlarms over getJobAlarms; the
                    // trailing argument is null here, whereas JOB_EXECUTION passes the execution
                    // id in the same position.
                    return request.isIncludeDismissedItems()
                            ? eventDataMiningService.getAllJobAlarms(firstTargetId, targetSeverity,
                            request.getSearchPhrase(), request.getStart(), request.getPageSize(), null)
                            : eventDataMiningService.getJobAlarms(firstTargetId, targetSeverity,
                            request.getSearchPhrase(), request.getStart(), request.getPageSize(), null);


                case GROUP:
                    final Collection<Job> jobs = getJobsByGroupId(firstTargetId);
                    return eventDataMiningService.getJobAlarmSnapshot(jobs, request.getSearchPhrase(),
                            request.getStart(), request.getPageSize());

                // MONITORING is the only branch that breaks out and returns after the switch, and
                // it is keyed on targetVid instead of target ids.
                case MONITORING:
                    monitoringAlarms = eventDataMiningService.getMonitoringAlarms(request.getTargetVid(),
                            request.getSearchPhrase(), request.getStart(), request.getPageSize());
                    break;

                case JOB_EXECUTION:
                    // The execution is resolved from the first target id, and the query runs for
                    // its job with the execution id passed last.
                    final JobExecution jobExecution = gr.get(JobExecution.class, firstTargetId);
                    return request.isIncludeDismissedItems()
                            ? eventDataMiningService.getAllJobAlarms(jobExecution.getJob().getId(), targetSeverity,
                            request.getSearchPhrase(), request.getStart(), request.getPageSize(), jobExecution.getId())
                            : eventDataMiningService.getJobAlarms(jobExecution.getJob().getId(), targetSeverity,
                            request.getSearchPhrase(), request.getStart(), request.getPageSize(), jobExecution.getId());

                case TENANT:
                    // In summary mode TENANT asks for a snapshot across the type with targetIds,
                    // which is always null for TENANT; otherwise it pages alarms filtered by
                    // severity with a null target id.
                    if (request.isSummaryMode()) {
                        return eventDataMiningService.getAlarmSnapshot(targetType, request.getStart(),
                                request.getPageSize(), targetIds);
                    }
                    return eventDataMiningService.getAlarms(targetType, firstTargetId,
                            targetSeverity, request.getStart(), request.getPageSize());

                case AUTO_UPDATE_EXECUTION:
                    // Only the execution's id is forwarded, read from the resolved entity rather
                    // than from the raw target id.
                    final AutoUpdateExecution execution = gr.get(AutoUpdateExecution.class, firstTargetId);
                    return eventDataMiningService.getAutoUpdateAlarms(targetSeverity, request.getSearchPhrase(),
                            request.getStart(), request.getPageSize(), execution.getId());

                // Any other type raises FeatureNotSupportedException, which the catch below wraps
                // like every other failure.
                default:
                    throw new FeatureNotSupportedException();
            }

            return monitoringAlarms;
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Counts the events that match the request filter after prepareEventFilter has added the
     * license-event exclusion; the prepared filter it returns is used directly.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public GetEventsCountResponse getNumberEvents(final GetEventsRequest request) throws EventManagementException {
        try {
            final DataFilter criteria = prepareEventFilter(request);

            Integer instanceCount = gr.getInstanceCount(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria));

            return new GetEventsCountResponse(instanceCount);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Loads events either as a plain filtered list or through the data-mining search, drops events
     * whose job type the caller may not view, and converts the rest to DTOs. It is marked
     * RunOneAtATime under the GET_EVENT lock reason with throwException false, like
     * getEventsBySync.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    @RunOneAtATime(reason = LockingConstants.LOCK_REASON.GET_EVENT, throwException = false)
    public GetEventsResponse getEvents(GetEventsRequest request) throws EventManagementException {
        try {
            // Called for its side effect: it writes the prepared filter back into the request, and
            // both branches below then read it from there.
            prepareEventFilter(request);

            ListResult list = null;

            if (!request.isSearchByFilter()) {
                DataFilter criteria = request.getFilter();

                // isLoadTotalCount chooses between a query that also computes the total and one
                // that skips it.
                list = request.isLoadTotalCount()
                        ? gr.getList(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria))
                        : gr.getListNoTotalCount(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria));
            } else {
                final Filter filter = FilterUtils.convertCriteria(EventFilter.class, request.getFilter());
                // Looks for a USER criterion whose values include -1, compared as strings; only
                // then are explicit user id lists built for the search.
                boolean hasDeletedUser = filter.getCriteria().stream().anyMatch(t -> t.getName() != null
                        && t.getName().equals(EventFilter.USER.getField())
                        && t.getValues().stream().anyMatch(v -> v.toString().equals("-1")));
                List<Long> excludeUserIds = Collections.emptyList();
                List<Long> includeUserIds = Collections.emptyList();
                if (hasDeletedUser) {

                    // Both lists are built under runAsMaster from the full user set: users not in
                    // DELETED state go into includeUserIds and DELETED ones into excludeUserIds.
                    // Without a -1 value both lists stay empty.
                    includeUserIds = (List) new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            List<User> all = gr.getAll(User.class);
                            return (T) all.stream().filter(t -> t.getState() != User.STATE.DELETED)
                                    .map(User::getId).collect(Collectors.toList());
                        }
                    }.runAsMaster();

                    excludeUserIds = (List) new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            List<User> all = gr.getAll(User.class);
                            return (T) all.stream().filter(t -> t.getState() == User.STATE.DELETED)
                                    .map(User::getId).collect(Collectors.toList());
                        }
                    }.runAsMaster();
                }
                list = eventDataMiningService.getEventsByCriteria(filter, includeUserIds, excludeUserIds);
            }

            List<Event> events = list.getList();

            GetEventsResponse response;
            // An empty page always reports a total of 0, whatever total the list itself carries.
            if (events.isEmpty()) {
                response = new GetEventsResponse(Collections.emptyList(), 0,
                        DatetimeUtils.getCurrentDatetime());
            } else {
                List<EventDto> result = new ArrayList<>(list.getList().size());
                // Only a UserAuthenticationToken can feed the job-type check; any other
                // authentication, or none, gives null, and hasPermissionToView then lets every
                // event through.
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                UserAuthenticationToken auth = authentication instanceof UserAuthenticationToken
                        ? (UserAuthenticationToken) authentication : null;
                // Caches user info DTOs per triggering user id, so a user who appears on many
                // events is converted once per call; for example, ten events by user 7 lead to a
                // single toDto(7).
                Map<Long, EventUserInfoDto> userDtoMap = new HashMap<>();
                for (Event event : events) {
                    if (!hasPermissionToView(auth, event.getJobId())) {
                        continue;
                    }
                    EventUserInfoDto eventUserInfoDto = null;
                    Long userId = event.getTriggeredByUserId();
                    // The schedule name is looked up for every visible event, including those with
                    // no triggering user.
                    String scheduleName = eventService.getJobScheduleNameByEvent(event);
                    if (userId != null) {
                        eventUserInfoDto = userDtoMap.get(userId);
                        if (eventUserInfoDto == null) {
                            userDtoMap.put(userId, eventUserInfoDto = eventDtoHelperService.toDto(userId));
                        }
                    }
                    result.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
                }
                // The total comes from the query, so events skipped above for permission are still
                // counted in it.
                response = new GetEventsResponse(result, list.getTotalCount(),
                        DatetimeUtils.getCurrentDatetime());
            }

            return response;
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Repackages the items, total and server time from getEvents into an EventListDto; because it
     * calls getEvents on the same request, it shares that method's filter preparation and
     * permission screening.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public EventListDto<EventDto> listEvents(GetEventsRequest request) throws EventManagementException {
        try {
            final GetEventsResponse response = getEvents(request);
            return new EventListDto(response.getItems(), response.getTotal(),
                    response.getServerTime());
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Catches Exception rather than Throwable, so errors pass through unwrapped.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void removeAllEvents() throws EventManagementException {
        try {
            eventService.removeAll();
        } catch (Exception e) {
            throw new EventManagementException(e);
        }
    }

    /**
     * Has the event service write events into a new temporary CSV file named after a random UUID
     * and returns that file; the name the client sees is set separately through the call metadata.
     * If any step fails, the file is deleted before the error is rethrown, and deleteQuietly also
     * accepts null, which covers a failure in createTempFile itself.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, killFile = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    @SuppressWarnings("squid:S1166")
    public File exportEvents() throws EventManagementException {
        File file = null;
        try {
            file = File.createTempFile(UUID.randomUUID().toString(), ".csv");
            eventService.exportEventsTo(file);
            // The download name is a localized label holding the current timestamp in the locale's
            // format, passed through renderFilename with .csv appended.
            final String fileName = Lang.get("services.event.export.file",
                    RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
            CallContext.getCallMetadata()
                    .setResponseCustomFileName(RenderingUtils.renderFilename(fileName + ".csv", "-"));
            return file;
        } catch (Throwable t) {
            FileUtils.deleteQuietly(file);
            throw new EventManagementException(t);
        }
    }

    /**
     * Copies the error, warning and info counts from the data-mining statistics into a counter
     * DTO; it is guarded by the manage permission, not the view one.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public EventCounterHolderDto getCountByAlarmSeverity() throws EventManagementException {
        try {
            CountByAlarmSeverityResponse response = eventDataMiningService.getCountByAlarmSeverity();
            return new EventCounterHolderDto()
                    .setError(response.getStats().getError())
                    .setWarning(response.getStats().getWarning())
                    .setInfo(response.getStats().getInfo());
        } catch (Exception e) {
            throw new EventManagementException(e);
        }
    }

    /**
     * Delegates sample-event creation to the event service; like removeAllEvents, it wraps only
     * Exception.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void createSampleEvents() throws EventManagementException {
        try {
            eventService.createSampleEvents();
        } catch (Exception e) {
            throw new EventManagementException(e);
        }
    }

    /**
     * Dispatches one request to one result: isCountAlarmSnapshot takes priority over
     * isCountNumberEvents, and when neither is set the event list is returned. The return type is
     * Object because the branches produce AlarmsJobSnapshotDto, GetEventsCountResponse or
     * GetEventsResponse.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    @RunOneAtATime(reason = LockingConstants.LOCK_REASON.GET_EVENT, throwException = false)
    public Object getEventsBySync(GetEventsRequest request) throws EventManagementException {
        try {
            if (request.isCountAlarmSnapshot()) {
                return this.getCountAlarmSnapshot(request);
            } else if (request.isCountNumberEvents()) {
                return this.getNumberEvents(request);
            } else {
                return this.getEvents(request);
            }
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Collects the jobs of a group and of the groups getByGroup returns for it, or returns null
     * when that tree holds no jobs. For id -1 it returns null when no Job exists at all and
     * otherwise an empty list rather than a loaded job list. The parameter is a primitive long, so
     * a null Long target id fails with a NullPointerException at the call site.
     */
    private Collection<Job> getJobsByGroupId(long groupId) throws Throwable {
        Collection<Job> jobs;
        if (groupId != -1) {
            final Group parent = gr.get(Group.class, groupId);
            final List<Group> allInvolvedGroups = groupService.getByGroup(parent, true);
            allInvolvedGroups.add(parent);
            jobs = jobService.getByGroup(allInvolvedGroups);
            if (jobs.isEmpty()) {
                return null;
            }
        } else {
            if (gr.getInstanceCount(Job.class) == 0) {
                return null;
            }
            jobs = Collections.emptyList();
        }
        return jobs;
    }

    /**
     * Grants view when the event has no job, the caller has no UserAuthenticationToken, or the
     * job's type cannot be found; only a known job type is checked through
     * JobSecurityCheckService.hasView.
     */
    private boolean hasPermissionToView(UserAuthenticationToken auth, Long jobId) {
        if (jobId == null || auth == null) return true;
        final Job.TYPE jobType = jobService.getJobType(jobId);
        return jobType == null || JobSecurityCheckService.hasView(auth, jobType);
    }

    /**
     * Ensures the request has a filter, creating an empty one when absent and storing it back. It
     * then adds a NEQ licensing.new.installed criterion on the event name when hiding applies. The
     * containment check keeps repeated preparation of the same request from adding a second copy.
     * Example: a remote tenant sending no filter gets a new filter whose criteria hold just that
     * one exclusion.
     */
    private DataFilter prepareEventFilter(final GetEventsRequest request) {
        DataFilter filter = request.getFilter() != null ? request.getFilter() : DataFilter.createEmpty();

        request.setFilter(filter);

        if (shouldHideNewLicenseInstalledEvent() && !containsNewLicenseInstalledExclusion(filter.getCriteria())) {
            // Hide the licensing.new.installed event by excluding it from the event request
            if (filter.getCriteria() == null) {
                // A filter can arrive without a criteria list, so one is created here; otherwise
                // the add below would hit null.
                filter.setCriteria(new ArrayList<>());
            }

            filter.getCriteria().add(new DataFilterCriterion()
                    .setName(EVENT_FILTER_NAME)
                    .setType(DataFilterCriterion.TYPE.NEQ)
                    .setValue("licensing.new.installed"));
        }
        return filter;
    }

    /**
     * Evaluated on every prepareEventFilter call, so the outcome follows the current tenant and
     * license state rather than a cached value.
     */
    private boolean shouldHideNewLicenseInstalledEvent() {
        return MultitenancyInfoService.isRemoteTenant() || mspAllocatedLicenseService.isAllocatedLicenseActive();
    }

    /**
     * Searches the criteria tree depth-first for an existing exclusion: the name is compared
     * case-insensitively, the type must be NEQ and the value must equal licensing.new.installed
     * exactly. Null lists and null entries are skipped, and nested criteria are searched
     * recursively, so an exclusion inside a grouped criterion also counts.
     */
    private boolean containsNewLicenseInstalledExclusion(List<DataFilterCriterion> criteria) {
        if (criteria == null) {
            return false;
        }

        for (DataFilterCriterion criterion : criteria) {
            if (criterion == null) {
                continue;
            }

            if (EVENT_FILTER_NAME.equalsIgnoreCase(criterion.getName())
                    && DataFilterCriterion.TYPE.NEQ.equals(criterion.getType())
                    && "licensing.new.installed".equals(criterion.getValue())) {
                return true;
            }

            if (containsNewLicenseInstalledExclusion(criterion.getCriteria())) {
                return true;
            }
        }

        return false;
    }
}
