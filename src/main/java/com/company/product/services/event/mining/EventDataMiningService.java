package com.company.product.services.event.mining;

import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.api.services.event.dto.AlarmJobSummaryDto;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.facade.EventDtoHelperService;
import com.company.product.services.event.mining.call.CountByAlarmSeverityByTypeResponse;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.event.mining.call.CountHolder;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.call.GetJobAlarmsRequest;
import com.company.product.services.event.mining.call.GetTapeCartridgeAlarmsRequest;
import com.company.product.services.event.mining.integration.EventDataMiningIntegration;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads alarm and event statistics. Part of the work goes through the EventDataMiningIntegration
 * chosen for the current database type, and the rest through direct Event queries. Nearly every
 * public method wraps any Throwable, Errors included, in EventServiceException.
 */
@Service
public class EventDataMiningService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private EventDtoHelperService eventDtoHelperService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private EventService eventService;

    /**
     * Builds a snapshot of active non-dismissed alarms of different types, e.g. tenant, library
     *
     * @param targetType parameter specifying the target type
     * @param start      start offset of alarms
     * @param pageSize   page size of alarms
     * @param id         optional parameter specifying the array/. tenant/library ids
     * @return special bean with a succinct representation of alarms
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)

    public AlarmsJobSnapshotDto getAlarmSnapshot(HasTypeId targetType, int start, int pageSize, Long... id) throws EventServiceException {
        try {
            AlarmsJobSnapshotDto summaryDto = getEventDataMiningIntegration().getAlarmSnapshot(targetType.getTypeUuid(), start, pageSize, id);
            for (AlarmJobSummaryDto dto : summaryDto.getSummary()) {
                Identifiable item = null;
                // Names are resolved only for the tenant type. For any other target type, each
                // summary keeps the name the integration returned.
                if (ResourceConstants.TYPE.TENANT.getTypeUuid().equals(targetType.getTypeUuid()))
                    item = gr.get(Tenant.class, Long.valueOf(dto.getId()));

                // When no tenant is resolved for an id, the summary's name is left unchanged.
                if (item != null)
                    dto.setName(item.getName());
            }
            return summaryDto;
        } catch (Throwable t) {
            // Everything, Errors included, is wrapped so callers handle a single checked type.
            throw new EventServiceException(t);
        }
    }

    /**
     * Lists non-dismissed alarms of the target entity
     *
     * @param targetType parameter specifying the target type
     * @param targetId   target entity's id.
     * @param severity   optional parameter as the EVENT severity filter.
     * @param start      begin index
     * @param pageSize   page size
     * @return special bean with a succinct representation of alarms
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)

    public AlarmsJobSnapshotDto getAlarms(HasTypeId targetType, Long targetId, PlatformEventConstants.SEVERITY severity, int start, int pageSize) throws EventServiceException {
        try {
            // Rows are sorted newest id first and paged by start and pageSize. The target is
            // matched by lParam = targetId and rParam = the type's UUID. Severity narrows only
            // this page, not the counts below.
            ListResult list = gr.getList(Event.class, Filter.create()
                    .withSort("id", false)
                    .withRange(start, pageSize)
                    .withEqAndCriteria(severity != null ?
                            CollectionUtils.lmap("dismissed", Boolean.FALSE,
                                    "type", PlatformEventConstants.TYPE.ALARM, "lParam", targetId, "severity", severity, "rParam", targetType.getTypeUuid())
                            : CollectionUtils.lmap("dismissed", Boolean.FALSE,
                            "type", PlatformEventConstants.TYPE.ALARM, "lParam", targetId, "rParam", targetType.getTypeUuid())));

            // The warning and error counts ignore both the severity filter and paging. They are
            // totals for the target.
            Integer warnings = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("dismissed", Boolean.FALSE,
                            "type", PlatformEventConstants.TYPE.ALARM, "lParam", targetId, "severity", PlatformEventConstants.SEVERITY.WARNING, "rParam", targetType.getTypeUuid())));
            Integer errors = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("dismissed", Boolean.FALSE,
                            "type", PlatformEventConstants.TYPE.ALARM, "lParam", targetId, "severity", PlatformEventConstants.SEVERITY.ERROR, "rParam", targetType.getTypeUuid())));

            // The list is sized to the fetched page, not to the total count.
            List<EventDto> alarms = new ArrayList<>(list.getList().size());
            Map<Long, EventUserInfoDto> userDtoMap = new HashMap<>();
            for (Object o : list.getList()) {
                Event event = (Event) o;
                String scheduleName = eventService.getJobScheduleNameByEvent(event);
                EventUserInfoDto eventUserInfoDto = createUserInfo(event, userDtoMap);
                alarms.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
            }
            // The dismissible count is always 0 for this snapshot.
            return AlarmsJobSnapshotDto.itemSnapshot(alarms, warnings, errors, start, list.getTotalCount(), DatetimeUtils.getCurrentDatetime(), 0);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Builds a snapshot of active non-dismissed failed jobs' counts
     *
     * @return special bean with a succinct representation of job counts
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)

    public AlarmsJobSnapshotDto getCountJobAlarmSnapshot(Collection<? extends Identifiable> jobs) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountJobAlarmSnapshot(jobs);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Builds a snapshot of the given jobs' alarms, optionally filtered by a search phrase
     *
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)

    public AlarmsJobSnapshotDto getJobAlarmSnapshot(Collection<? extends Identifiable> jobs, @N String searchPhrase, int start, int pageSize) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getJobAlarmSnapshot(jobs, searchPhrase, start, pageSize);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Counts non-dismissed warning, error and dismissible alarms of a job
     *
     * @param jobId job's id.
     * @return special bean with a succinct representation of job statuses
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)

    public AlarmsJobSnapshotDto getCountJobAlarms(long jobId) throws EventServiceException {
        try {
            // Each count is independent of the others.
            Integer warnings = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                            "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.WARNING)));
            Integer errors = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                            "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.ERROR)));
            // Dismissible alarms of any severity are counted here, so this overlaps the warning
            // and error counts and is not added to them.
            Integer dismissables = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                            "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "dismissible", Boolean.TRUE)));
            // This snapshot carries only counts. No list, paging values (-1) or timestamp are
            // provided.
            return AlarmsJobSnapshotDto.itemSnapshot(null, warnings, errors, -1, -1, null, dismissables);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Lists active non-dismissed job alarms, by filtering the paging criteria
     *
     * @param jobId          job's id.
     * @param severity       optional parameter as the EVENT severity filter.
     * @param searchPhrase   optional search phrase
     * @param start          begin index
     * @param pageSize       page size
     * @param jobExecutionId optional job execution id
     * @return special bean with a succinct representation of job statuses
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)

    public AlarmsJobSnapshotDto getJobAlarms(long jobId, PlatformEventConstants.SEVERITY severity, @N String searchPhrase, int start, int pageSize, @N Long jobExecutionId) throws EventServiceException {
        // Excludes dismissed alarms. The call stays inside this bean, so it runs in this method's
        // transaction.
        return getJobAlarms(jobId, severity, searchPhrase, start, pageSize, jobExecutionId, false);
    }

    /**
     * Lists job alarms including dismissed ones, by filtering the paging criteria
     */
    @Transactional(readOnly = true)

    public AlarmsJobSnapshotDto getAllJobAlarms(long jobId, PlatformEventConstants.SEVERITY severity, @N String searchPhrase, int start, int pageSize, Long jobExecutionId) throws EventServiceException {
        // Same query as the non-dismissed variant, but dismissed alarms are kept in the list and
        // in the warning and error counts.
        return getJobAlarms(jobId, severity, searchPhrase, start, pageSize, jobExecutionId, true);
    }

    /**
     * Retrieves event statitics by type (jobs, inventory items etc.)
     *
     * @return event statistics by type for template assembly
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public List<Object[]> getCountByType() throws EventServiceException {
        // With REQUIRES_NEW, Spring runs this in its own read-only transaction and suspends any
        // caller transaction. That only happens when the call goes through the bean proxy. The
        // other statistics methods with this setting behave the same way.
        try {
            return getEventDataMiningIntegration().getCountByType();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves event statitics by source of event (jobs, inventory items etc.)
     *
     * @return event statistics of sources for template assembly
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public List<Object[]> getCountBySource() throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountBySource();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves event statitics by source of event (jobs, inventory items etc.)
     *
     * @return event statistics of sources for template assembly
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public List<Object[]> getCountBySource(List<Integer> sources) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountBySource(sources);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves event statitics by source of event (jobs, inventory items etc.)
     *
     * @return event statistics of sources for template assembly
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public List<Object[]> getCountBySource(int source) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountBySource(source);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves alarm counts by severity for each entity of the given type
     *
     * @return alarm counts per entity id
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public CountByAlarmSeverityByTypeResponse getCountByAlarmSeverity(HasTypeId type) throws EventServiceException {
        try {
            List<Object[]> result = getEventDataMiningIntegration().getCountByAlarmSeverity(type.getTypeUuid());
            // This is only an initial capacity hint; the map grows as needed, so the result does
            // not depend on it.
            Map<Long, CountHolder> stats = new HashMap<>(result.size() / 2);
            for (Object[] tuple : result) {
                Long id = (Long) tuple[0];
                CountHolder holder = stats.get(id);
                // The holder is stored before the severity check, so an id whose rows carry no
                // SEVERITY still appears in the response with nothing set.
                if (holder == null)
                    stats.put(id, holder = new CountHolder());
                // A row whose second element is not a SEVERITY adds no count. That includes a null
                // element, since instanceof is false for null.
                if (tuple[1] instanceof PlatformEventConstants.SEVERITY)
                    switch ((PlatformEventConstants.SEVERITY) tuple[1]) {
                        case WARNING:
                            holder.setWarning((Long) tuple[2]);
                            break;
                        case ERROR:
                            holder.setError((Long) tuple[2]);
                            break;
                        // Any severity other than WARNING or ERROR is reported as info.
                        default:
                            holder.setInfo((Long) tuple[2]);
                    }
            }

            return new CountByAlarmSeverityByTypeResponse(stats);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves distinct event names
     *
     * @return distinct event names for template assembly
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true)

    public List<Object[]> getDistinctEventNames(@N Integer dayCount, boolean undismissedOnly) throws EventServiceException {
        try {
            // A null dayCount is passed through to the integration as it is.
            return getEventDataMiningIntegration().getDistinctEventNames(dayCount, undismissedOnly);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves alarm counts by severity
     *
     * @return event statistics for template assembly
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public CountByAlarmSeverityResponse getCountByAlarmSeverity() throws EventServiceException {
        try {
            List<Object[]> result = getEventDataMiningIntegration().getCountByAlarmSeverity();
            CountHolder holder = new CountHolder();
            for (Object[] tuple : result) {
                // Unlike the per-type variant there is no instanceof guard here. A null element
                // makes the switch throw, and any other type fails the cast; both arrive as
                // EventServiceException.
                switch ((PlatformEventConstants.SEVERITY) tuple[0]) {
                    case WARNING:
                        holder.setWarning((Long) tuple[1]);
                        break;
                    case ERROR:
                        holder.setError((Long) tuple[1]);
                        break;
                    default:
                        holder.setInfo((Long) tuple[1]);
                }
            }
            return new CountByAlarmSeverityResponse(holder);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest request) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getDigestEmailInfo(request);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves alarms of a job within the requested period
     *
     * @return job alarms
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true)
    public List<Event> getJobAlarms(GetJobAlarmsRequest request) throws EventServiceException {
        try {
            // Only the job, the period bounds and the skip-dismissed flag are taken from the
            // request.
            return getEventDataMiningIntegration().getJobAlarms(request.getJob(), request.getStart(), request.getFinish(), request.isSkipDismissed());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves alarms of a tape cartridge
     *
     * @return tape cartridge alarms
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true)
    public List<Event> getTapeAlarms(GetTapeCartridgeAlarmsRequest request) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getTapeAlarms(request.getCartridge(), request.isSkipDismissed());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Event> getJobErrorAlarms(Job job, DateTime start, DateTime finish) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getJobErrorAlarms(job, start, finish);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves alarm severity statitics by source of event (jobs, inventory items etc.)
     *
     * @return event statistics of sources for template assembly
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public List<Object[]> getCountAlarmSeverityBySource(List<Integer> sources) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountAlarmSeverityBySource(sources);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves alarm severity statitics by source of event (jobs, inventory items etc.)
     *
     * @return event statistics of sources for template assembly
     * @throws EventServiceException
     */
    @SuppressWarnings("rawtypes")
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public List<Object[]> getCountAlarmSeverityByAllSource() throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountAlarmSeverityByAllSource();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves tenant-related events by criteria (e.g. dates)
     *
     * @return tenant events
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)

    public List<TenantEventDto> getTenantEventsByCriteria(DateTime latestDateTime, DateTime oldestDateTime, Integer limit) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getTenantEventsByCriteria(latestDateTime, oldestDateTime, limit);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieves dismissed status values of all the  events.
     *
     * @return hashmap
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public Map<Long, Boolean> getEventIdToDismissedMap() throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getEventIdToDismissedMap();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Lists active job alarms, by filtering the paging criteria
     *
     * @param jobId               job's id.
     * @param severity            optional parameter as the EVENT severity filter.
     * @param searchPhrase        optional search phrase
     * @param start               begin index
     * @param pageSize            page size
     * @param jobExecutionId      optional job execution id
     * @param includeDismissItems whether dismissed alarms are included
     * @return special bean with a succinct representation of job statuses
     * @throws EventServiceException
     */
    private AlarmsJobSnapshotDto getJobAlarms(long jobId, PlatformEventConstants.SEVERITY severity, @N String searchPhrase, int start, int pageSize, @N Long jobExecutionId, boolean includeDismissItems) throws EventServiceException {
        try {
            ListResult list = null;
            Integer warnings = null;
            Integer errors = null;
            Integer dismissables = null;
            Filter filter;
            filter = Filter.create()
                    .withSort("id", false)
                    .withRange(start, pageSize)
                    .withEqAndCriteria(includeDismissItems ?
                            // include all dismissed items
                            severity != null ? CollectionUtils.lmap("hidden", Boolean.FALSE, "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", severity) :
                                    CollectionUtils.lmap("hidden", Boolean.FALSE, "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM)
                            :
                            // exclude dismissed items by default
                            severity != null ? CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", severity) :
                                    CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                            "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM));

            // The warning and error counts ignore the severity argument, so both totals are
            // reported whichever severity the page is filtered by. They follow
            // includeDismissItems, the search phrase and the execution window like the list does.
            Filter warningFilter = Filter.create()
                    .withEqAndCriteria(includeDismissItems ?
                            // include all dismissed items
                            CollectionUtils.lmap("hidden", Boolean.FALSE,
                                    "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.WARNING)
                            :
                            // exclude dismissed items by default
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.WARNING));

            Filter errorFilter = Filter.create()
                    .withEqAndCriteria(includeDismissItems ?
                            // include all dismissed items
                            CollectionUtils.lmap("hidden", Boolean.FALSE,
                                    "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.ERROR)
                            :
                            // exclude dismissed items by default
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.ERROR));

            // The dismissible count always keeps dismissed = false, even when includeDismissItems
            // is true. It therefore counts alarms that can still be dismissed while the list and
            // the other counts include dismissed ones. Unlike the warning and error counts, it
            // also follows the severity argument.
            Filter dismissedFilter = Filter.create()
                    .withEqAndCriteria(severity != null ?
                            // dismissible and not yet dismissed
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "severity", severity, "dismissible", Boolean.TRUE) :
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM, "dismissible", Boolean.TRUE));
            // The search is added to all four filters so the counts describe the same rows as the
            // list. A row matches when its title or its description matches the phrase
            // case-insensitively. A null phrase adds no text criterion.
            if (searchPhrase != null) {
                filter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description", searchPhrase));
                warningFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description", searchPhrase));
                errorFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description", searchPhrase));
                dismissedFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description", searchPhrase));
            }
            // An execution id that resolves to nothing adds no time criterion, so the result
            // silently covers the job's whole history.
            if (jobExecutionId != null) {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                if (jobExecution != null) {
                    // Only alarms whose added time lies between the execution's started and
                    // finished times are kept. The same window goes on every filter so the counts
                    // stay consistent with the page.
                    filter.continueWithBetweenCriteria("added", jobExecution.getStarted(), jobExecution.getFinished());
                    warningFilter.continueWithBetweenCriteria("added", jobExecution.getStarted(), jobExecution.getFinished());
                    errorFilter.continueWithBetweenCriteria("added", jobExecution.getStarted(), jobExecution.getFinished());
                    dismissedFilter.continueWithBetweenCriteria("added", jobExecution.getStarted(), jobExecution.getFinished());
                }
            }
            list = gr.getList(Event.class, filter);
            warnings = gr.getInstanceCount(Event.class, warningFilter);
            errors = gr.getInstanceCount(Event.class, errorFilter);
            dismissables = gr.getInstanceCount(Event.class, dismissedFilter);

            List<EventDto> alarms = new ArrayList<>(list.getList().size());
            Map<Long, EventUserInfoDto> userDtoMap = new HashMap<>();
            for (Object o : list.getList()) {
                Event event = (Event) o;
                String scheduleName = eventService.getJobScheduleNameByEvent(event);
                EventUserInfoDto eventUserInfoDto = createUserInfo(event, userDtoMap);
                alarms.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
            }
            // Start is echoed back, and the total count comes from the unpaged query behind the
            // page.
            return AlarmsJobSnapshotDto.itemSnapshot(alarms, warnings, errors, start, list.getTotalCount(), DatetimeUtils.getCurrentDatetime(), dismissables);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Lists Auto Update alarms, by filtering the paging criteria
     *
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getAutoUpdateAlarms(PlatformEventConstants.SEVERITY severity, @N String searchPhrase, int start, int pageSize, Long executionId) throws EventServiceException {
        try {
            ListResult list = null;
            Integer warnings = null;
            Integer errors = null;
            Integer dismissables = null;
            Filter filter;
            // No job or entity criterion is applied. The list covers all non-hidden, non-dismissed
            // alarms, optionally of one severity.
            filter = Filter.create()
                    .withSort("id", false)
                    .withRange(start, pageSize)
                    .withEqAndCriteria(severity != null ?
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "type", PlatformEventConstants.TYPE.ALARM, "severity", severity) :
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "type", PlatformEventConstants.TYPE.ALARM));

            // The warning and error counts ignore the severity argument. They follow only the
            // search phrase and the execution window.
            Filter warningFilter = Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.WARNING));

            Filter errorFilter = Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.ERROR));

            Filter dismissedFilter = Filter.create()
                    .withEqAndCriteria(severity != null ?
                            // dismissible and not yet dismissed
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "type", PlatformEventConstants.TYPE.ALARM, "severity", severity, "dismissible", Boolean.TRUE) :
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "type", PlatformEventConstants.TYPE.ALARM, "dismissible", Boolean.TRUE));
            if (searchPhrase != null) {
                filter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description", searchPhrase));
                warningFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description", searchPhrase));
                errorFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description", searchPhrase));
                dismissedFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description", searchPhrase));
            }
            if (executionId != null) {
                AutoUpdateExecution execution = gr.get(AutoUpdateExecution.class, executionId);
                if (execution != null) {
                    // The window starts at the execution's update-transporter start, not at a
                    // generic start time. An unknown execution id adds no window.
                    filter.continueWithBetweenCriteria("added", execution.getUpdateTransporterStarted(), execution.getFinished());
                    warningFilter.continueWithBetweenCriteria("added", execution.getUpdateTransporterStarted(), execution.getFinished());
                    errorFilter.continueWithBetweenCriteria("added", execution.getUpdateTransporterStarted(), execution.getFinished());
                    dismissedFilter.continueWithBetweenCriteria("added", execution.getUpdateTransporterStarted(), execution.getFinished());
                }
            }
            list = gr.getList(Event.class, filter);
            warnings = gr.getInstanceCount(Event.class, warningFilter);
            errors = gr.getInstanceCount(Event.class, errorFilter);
            dismissables = gr.getInstanceCount(Event.class, dismissedFilter);

            List<EventDto> alarms = new ArrayList<>(list.getList().size());
            Map<Long, EventUserInfoDto> userDtoMap = new HashMap<>();
            for (Object o : list.getList()) {
                Event event = (Event) o;
                EventUserInfoDto eventUserInfoDto = createUserInfo(event, userDtoMap);
                String scheduleName = eventService.getJobScheduleNameByEvent(event);
                alarms.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
            }
            return AlarmsJobSnapshotDto.itemSnapshot(alarms, warnings, errors, start, list.getTotalCount(), DatetimeUtils.getCurrentDatetime(), dismissables);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Event getLatestAlarmForRelated(@N Job job, Identifiable relatedEntity) throws EventServiceException {
        // A null job is passed on as a null job id. The related entity is reduced to its vid
        // first.
        return getLatestAlarmForRelated(job == null ? null : job.getId(), InventoryTypeService.toVid(relatedEntity));
    }

    /**
     * @param relatedEntityVid entity vid
     * @return the latest alarm event for specified job and entity
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public Event getLatestAlarmForRelated(@N Job job, String relatedEntityVid) throws EventServiceException {
        return getLatestAlarmForRelated(job == null ? null : job.getId(), relatedEntityVid);
    }

    /**
     * @param jobId            job id
     * @param relatedEntityVid entity vid
     * @return the latest alarm event for specified job and entity
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public Event getLatestAlarmForRelated(@N Long jobId, String relatedEntityVid) throws EventServiceException {
        // There is no try/catch here, so runtime exceptions from the integration reach the caller
        // unwrapped.
        return getEventDataMiningIntegration().getLatestAlarmForRelated(jobId, relatedEntityVid);
    }

    public Map<String, String> collectAlarmsOfRelatedInSpecificDates(List<Event> jobAlarms, List<String> relatedEntityVids,
                                                                     DateTime start, DateTime finish, ReportingConstants.OUTPUT_TYPE outputType) {
        // Messages not attributed to any of the given entities are collected as job-level messages and
        // given to every entity that has no messages of its own.
        //
        // Keep only the alarms added within [start, finish], then reverse their order.
        List<Event> events = jobAlarms.stream()
                .filter(event -> isAddedInRange(event, start, finish))
                .collect(Collectors.toList());
        // The alarms are filtered first and then reversed. Messages therefore appear in the
        // reverse of the jobAlarms order, and deduplication keeps the first of them in that
        // reversed order.
        Collections.reverse(events);

        boolean csv = (outputType == ReportingConstants.OUTPUT_TYPE.CSV);

        // insertion ordered sets keep the message order deterministic for a given alarm order
        Map<String, Set<String>> entityToMessages = new HashMap<>();
        // This single set is handed to every entity that lacks messages of its own. It must not be
        // modified after the loop, or all of those entities would change together.
        Set<String> jobLevelMessages = new LinkedHashSet<>();

        for (Event event : events) {
            String description = renderAlarmMessage(event, csv);
            // An alarm that renders to null is dropped entirely. It becomes neither an entity
            // message nor a job-level message.
            if (description == null) continue;

            // Each event must return a non-null related vid list, because contains is called on it
            // directly.
            List<String> eventRelatedVids = event.getRelatedVids();
            boolean attributed = false;
            // An alarm that names several of the given vids is added to each of them. Only alarms
            // matching none of the vids become job-level messages.
            for (String relatedVid : relatedEntityVids) {
                if (eventRelatedVids.contains(relatedVid)) {
                    entityToMessages.computeIfAbsent(relatedVid, vid -> new LinkedHashSet<>()).add(description);
                    attributed = true;
                }
            }

            if (!attributed) jobLevelMessages.add(description);
        }

        Map<String, String> relatedEntityToErrorMap = new HashMap<>();
        for (String relatedVid : relatedEntityVids) {
            // attributed (entity-specific) messages take precedence; entities without any of their own messages
            // receive the job-level (non-attributed) messages.
            Set<String> messages = entityToMessages.getOrDefault(relatedVid, jobLevelMessages);
            // Entities that end up with no messages get no entry. With an empty vid list the
            // result is always an empty map, even when there are job-level messages.
            if (!messages.isEmpty())
                relatedEntityToErrorMap.put(relatedVid, csv ? joinCsvErrors(messages) : String.join("\n", messages));
        }

        return relatedEntityToErrorMap;
    }

    /**
     * Renders a single alarm to the message used in reports. Returns null if the alarm has no renderable text.
     *
     * @param event the alarm
     * @param csv   true for CSV output (converted to hyperlinks), false for other formats
     */
    private static String renderAlarmMessage(Event event, boolean csv) {
        // The third argument is the inverse of csv, so rendering for CSV and for other formats
        // differs before any hyperlink conversion.
        String description = EventRenderingUtils.renderEventText(event.getDescription(), event, !csv);

        // Hyperlink conversion is applied only to CSV output and only to non-null text.
        if (description != null && csv)
            description = EventRenderingUtils.convertToHyperLink(description);

        return description;
    }

    /**
     * Joins distinct CSV error messages with newlines, keeping the non-hyperlink text first and
     * the hyperlink formulas at the end.
     */
    private static String joinCsvErrors(Set<String> distinctMessages) {
        List<String> textParts = new ArrayList<>();
        List<String> linkParts = new ArrayList<>();

        for (String message : distinctMessages) {
            // Only the first "=HYPERLINK" occurrence splits a message. Example: {"a",
            // "b=HYPERLINK(x)", "=HYPERLINK(y)"} joins to "a\nb\n=HYPERLINK(x)\n=HYPERLINK(y)".
            int markerIndex = message.indexOf("=HYPERLINK");

            if (markerIndex < 0) {
                textParts.add(message);
                continue;
            }

            // A message that starts with the marker contributes no text part, only its link part.
            if (markerIndex > 0)
                textParts.add(message.substring(0, markerIndex));

            linkParts.add(message.substring(markerIndex));
        }

        // All plain text comes first and all link formulas come after it, each group keeping the
        // set's iteration order.
        textParts.addAll(linkParts);
        return String.join("\n", textParts);
    }

    /**
     * Checks if event is added within the given time period [start, finish], inclusive on both ends.
     * A null bound is unbounded. Open-ended periods are thus supported by passing null.
     */
    private boolean isAddedInRange(Event event, DateTime start, DateTime finish) {
        DateTime added = event.getAdded();
        // An event with no added time is excluded even when both bounds are null.
        if (added == null) return false;

        // Both ends are inclusive. With start 10:00 and finish 11:00, alarms added at exactly
        // 10:00 or 11:00 are kept.
        return (start == null || !added.isBefore(start)) && (finish == null || !added.isAfter(finish));
    }

    private EventUserInfoDto createUserInfo(Event event, Map<Long, EventUserInfoDto> cache) throws AuthenticationManagementException {
        EventUserInfoDto eventUserInfoDto = null;
        Long userId = event.getTriggeredByUserId();
        if (userId != null) {
            // User info is looked up once per distinct user within one call. Events without a
            // triggering user get null and touch the cache.
            eventUserInfoDto = cache.get(userId);
            if (eventUserInfoDto == null) {
                // A null lookup result is stored, but cache.get cannot tell it apart from a miss,
                // so that user is looked up again on the next event.
                cache.put(userId, eventUserInfoDto = eventDtoHelperService.toDto(userId));
            }
        }
        return eventUserInfoDto;
    }

    /**
     * Retrieves events by the given filter and included/excluded user ids.
     *
     * @return matching events
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) throws EventServiceException {
        // Not wrapped: runtime exceptions from the integration reach the caller as they are.
        return getEventDataMiningIntegration().getEventsByCriteria(filter, includeUserIds, excludeUserIds);
    }

    public EventDataMiningIntegration getEventDataMiningIntegration() throws EventServiceException {
        DatabaseSettings settings = null;
        try {
            // A failure to read the settings is wrapped so callers only ever see
            // EventServiceException from this lookup.
            settings = externalDatabaseService.getCurrentDatabaseSettings();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
        // Settings are read on every call, and the integration is chosen by the current database
        // type. A change of database type therefore takes effect on the next call.
        return integrationLocatorService.<EventDataMiningIntegration>getIntegrations(EventDataMiningIntegration.class).get(settings.getType());
    }

    /**
     * Counts non-dismissed monitoring alarms of the entity; the error count also includes
     * all "lic18" and "error335" error alarms.
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getCountMonitoringAlarmSnapshot(String vid) throws EventServiceException {
        try {
            Integer warnings = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                            "relatedVid1", vid, "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.WARNING, "source", EventConstants.SOURCE.MONITORING)));
            Integer errors = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                            "relatedVid1", vid, "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.ERROR, "source", EventConstants.SOURCE.MONITORING)));
            Integer errorLic18 = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                            "name", "lic18", "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.ERROR)));
            // The "lic18" and "error335" counts have no vid or source criterion, so every entity's
            // error total includes all such non-dismissed error alarms in the system. A vid with
            // no monitoring errors of its own can still report a nonzero error count.
            Integer error335 = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                            "name", "error335", "type", PlatformEventConstants.TYPE.ALARM, "severity", PlatformEventConstants.SEVERITY.ERROR)));
            Integer dismissables = gr.getInstanceCount(Event.class, Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                            "relatedVid1", vid, "type", PlatformEventConstants.TYPE.ALARM, "dismissible", Boolean.TRUE, "source", EventConstants.SOURCE.MONITORING)));
            return AlarmsJobSnapshotDto.itemSnapshot(null, warnings, errors + errorLic18 + error335, -1, -1, null, dismissables);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getMonitoringAlarms(String vid, @N String searchPhrase, int start, int pageSize) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getMonitoringAlarms(vid, searchPhrase, start, pageSize);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * No transaction is declared here. The call joins any transaction the caller already has.
     */
    public List<Long> getAlarmLParamsByRParam(ResourceConstants.TYPE type) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getAlarmLParamsByRParam(type);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Dismisses events matching the criteria.
     *
     * @throws EventServiceException
     */
    public void dismissEventsWithCriteria(Filter filter) throws EventServiceException {
        // Not wrapped, and no transaction is declared here, so the dismissal runs in whatever
        // transaction the caller has.
        getEventDataMiningIntegration().dismissEventsWithCriteria(filter);
    }

    /**
     * Retrieves event statitics by source of alarm
     *
     * @return event statistics of sources for template assembly
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Object[]> getCountAlarmBySource() throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountAlarmBySource();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }
}
