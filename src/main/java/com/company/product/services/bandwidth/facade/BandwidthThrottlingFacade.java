/*
 * Serves bandwidth throttling rules through remoting methods, each gated by a permission, and
 * converts between rule models and their DTOs. A list request is rewritten first. A schedule
 * criterion is pulled out and matched later against the fetched rules, and a job name criterion
 * becomes an IN test on target vids. The fetched rules are then turned into DTOs, and their
 * reported state is derived from the stored state and the current schedule. Writes are validated
 * here and handed to the throttling service. Any failure inside a try block is rethrown wrapped in
 * BandwidthThrottlingManagementException.
 */
package com.company.product.services.bandwidth.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.bandwidth.BandwidthThrottlingManagement;
import com.company.product.api.services.bandwidth.BandwidthThrottlingManagementException;
import com.company.product.api.services.bandwidth.dto.BandwidthThrottlingRuleDto;
import com.company.product.api.services.bandwidth.dto.GetBandwidthThrottlingRuleListRequestDto;
import com.company.product.api.services.bandwidth.dto.SaveBandwidthThrottlingRuleRequestDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.util.ApiUtils;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.bandwidth.core.BandwidthThrottlingService;
import com.company.product.services.bandwidth.core.call.GetBandwidthThrottlingRuleListRequest;
import com.company.product.services.bandwidth.core.call.SaveBandwidthThrottlingRuleRequest;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRuleFilter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own beyond the injected collaborators, so the methods share nothing
 * between calls except what those services keep.
 */
@Service
@RemotingApiAction(BandwidthThrottlingManagement.class)
public class BandwidthThrottlingFacade implements BandwidthThrottlingManagement {

    @Autowired private BandwidthThrottlingService bandwidthThrottlingService;
    @Autowired private GenericResolver gr;

    /**
     * Used only to turn a job name filter into job ids while building the list query.
     */
    @Autowired private JobService jobService;

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BANDWIDTH_THROTTLING")
    @Transactional(readOnly = true)
    public ListResponse<BandwidthThrottlingRuleDto> getBandwidthThrottlingRules(final ListRequest request)
            throws BandwidthThrottlingManagementException {
        // The incoming request's filter is edited in place, so the caller's ListRequest carries
        // the rewritten criteria afterwards.
        try {
            Schedule filterSchedule = null;
            List<String> filterTargetVids =  new ArrayList<>();
            final DataFilter filter;
            // When the request or its filter is null, no criteria apply and the list falls back to
            // a default sort by name.
            if (request != null && request.getFilter() != null ) {
                final String scheduleField = BandwidthThrottlingRuleFilter.SCHEDULE.getField();
                final String jobField = BandwidthThrottlingRuleFilter.JOB_NAME.getField();


                // The schedule criterion has no counterpart in the rule query, so it is parsed
                // into a Schedule and removed from the criteria. It is applied after the query, at
                // the schedule check further down.
                if (request.containsCriterion(scheduleField)) {
                    filterSchedule = ScheduleUtils.fromUiScheduleString(request.getStringValue(scheduleField));

                    request.getFilter().setCriteria(
                            removeCriteriaByName(request.getFilter().getCriteria(), scheduleField));
                }

                // A job name cannot be matched against rules directly; the jobs whose names match
                // are looked up and each id is turned into a JOB vid, so the filter becomes
                // targetVid IN (those vids).
                if( request.containsCriterion(jobField) ){

                    final List<Long> jobList = jobService.getJobIdsByFilterName(request.getStringValue(jobField));

                    jobList.forEach(id -> filterTargetVids.add(ApiUtils.toVid(ApiConstants.TYPE.JOB, id)));

                    // The returned list is a fresh ArrayList even when there are no criteria,
                    // which is what lets the IN criterion be appended to it.
                    final List<DataFilterCriterion> updateCriteria = removeCriteriaByName(request.getFilter().getCriteria(), jobField);

                    DataFilterCriterion criterion = DataFilterCriterion.create(BandwidthThrottlingRuleFilter.TARGET_VID,
                            DataFilterCriterion.TYPE.IN).setValues(filterTargetVids);

                    updateCriteria.add(criterion);


                    request.getFilter().setCriteria(updateCriteria);
                }

                filter = request.getFilter();
            } else {
                filter = DataFilter.createSortedBy(BandwidthThrottlingRuleFilter.NAME);
            }

            // Criteria keyed by UI field names are converted through BandwidthThrottlingRuleFilter
            // before the query runs.
            final ListResult list = gr.getList(BandwidthThrottlingRule.class,
                    FilterUtils.convertCriteria(BandwidthThrottlingRuleFilter.class, filter));

            final List<BandwidthThrottlingRule> bandwidthThrottlingRuleList = list.getList();

            // The schedule match is skipped when nothing came back, and when no schedule criterion
            // was given.
            if (!bandwidthThrottlingRuleList.isEmpty() && filterSchedule != null) {
                bandwidthThrottlingService.filterListByScheduleItems(bandwidthThrottlingRuleList, filterSchedule);
            }

            // The total passed to ListResponse is read from the model list after the schedule step
            // rather than taken from the query result.
            final List<BandwidthThrottlingRuleDto> dtoRules = toDtoRules(bandwidthThrottlingRuleList);

            // Sorting by state happens in memory, on the DTOs, because the DTO state can be
            // ACTIVE_ON_SCHEDULE, which toDto derives and no stored value holds. The comparator
            // follows the DTO enum's declaration order, reversed when sortAsc is false.
            if (filter.getSort() != null && filter.getSort().equalsIgnoreCase(BandwidthThrottlingRuleFilter.STATE.getField())) {
                final Comparator<BandwidthThrottlingRuleDto> comparing = Comparator.comparing(BandwidthThrottlingRuleDto::getState);
                dtoRules.sort(filter.getSortAsc() ? comparing : comparing.reversed());
            }

            return new ListResponse<>(dtoRules, bandwidthThrottlingRuleList.size());
        } catch (final Exception e) {
            throw new BandwidthThrottlingManagementException(e);
        }
    }

    @RemotingApiMethod
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_BANDWIDTH_THROTTLING, value = true)
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public Long save(final SaveBandwidthThrottlingRuleRequestDto requestDto) throws BandwidthThrottlingManagementException {
        // These checks run outside the try block, so their failures reach the caller as
        // ValidationUtils raises them, not wrapped in BandwidthThrottlingManagementException.
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value",
                new Object[]{"bandwidthThrottlingRuleDto"});
        ValidationUtils.assertNullOrValidId(requestDto.getId(), "common.error.empty.value",
                new Object[]{"bandwidthThrottlingRuleDto.id"});
        ValidationUtils.assertNotNull(requestDto.getType(), "common.error.empty.value",
                new Object[]{"bandwidthThrottlingRuleDto.type"});
        ValidationUtils.assertNotEmpty(requestDto.getName(), "common.error.empty.value",
                new Object[]{"bandwidthThrottlingRuleDto.name"});
        ValidationUtils.assertNotNull(requestDto.getLimitUnit(), "common.error.empty.value",
                new Object[]{"bandwidthThrottlingRuleDto.limitUnit"});
        ValidationUtils.assertNotNull(requestDto.getLimitNumber(), "common.error.empty.value",
                new Object[]{"bandwidthThrottlingRuleDto.limitNumber"});
        // The limit number must pass assertInRange with bounds 1 and 1023998976, whatever limit
        // unit is chosen.
        ValidationUtils.assertInRange(requestDto.getLimitNumber(), 1, 1023998976, "common.error.valid.number.range",
                new Object[]{"bandwidthThrottlingRuleDto.limitNumber"});
        ValidationUtils.assertNotNull(requestDto.getState(), "common.error.empty.value",
                new Object[]{"bandwidthThrottlingRuleDto.state"});

        try {
            // Normalised before anything else, so a client that sends ACTIVE_ON_SCHEDULE is saved
            // as WAITING_ON_SCHEDULE and still goes through the schedule check below.
            final BandwidthThrottlingRule.STATE normalizedState = toRuleState(requestDto.getState());

            final SaveBandwidthThrottlingRuleRequest request = new SaveBandwidthThrottlingRuleRequest()
                    .setId(requestDto.getId())
                    .setType(DtoHelperService.convertTo(BandwidthThrottlingRule.TYPE.class, requestDto.getType()))
                    .setName(requestDto.getName())
                    .setLimitNumber(requestDto.getLimitNumber())
                    .setLimitUnit(DtoHelperService.convertTo(BandwidthThrottlingRule.LIMIT_UNIT.class,
                            requestDto.getLimitUnit()))
                    .setState(normalizedState)
                    .setTargetVids(requestDto.getTargetVids());

            // A schedule is required and attached only for scheduled rules; for any other state a
            // schedule in the DTO is ignored. This check sits inside the try, so a missing
            // schedule comes back wrapped in BandwidthThrottlingManagementException.
            if (BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(normalizedState)) {
                ValidationUtils.assertNotNull(requestDto.getSchedule(), "common.error.empty.value",
                        new Object[]{"bandwidthThrottlingRuleDto.schedule"});
                request.setSchedule(DtoHelperService.create(requestDto.getSchedule()));
            }

            return bandwidthThrottlingService.save(request);
        } catch (final Exception e) {
            throw new BandwidthThrottlingManagementException(e);
        }
    }


    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BANDWIDTH_THROTTLING")
    @Transactional(readOnly = true)
    public BandwidthThrottlingRuleDto get(final Long id) throws BandwidthThrottlingManagementException {
        // The id is validated before the try, so an invalid id fails without being wrapped.
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            final BandwidthThrottlingRule rule = gr.get(BandwidthThrottlingRule.class, id);
            return toDto(rule);
        } catch (final Exception e) {
            throw new BandwidthThrottlingManagementException(e);
        }
    }

    /**
     * Throwable is caught here rather than Exception, so errors thrown by the service are also
     * wrapped in BandwidthThrottlingManagementException.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void remove(final Long... ids) throws BandwidthThrottlingManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            bandwidthThrottlingService.remove(ids);
        } catch (final Throwable t) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void disable(final Long... ids) throws BandwidthThrottlingManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            final List<BandwidthThrottlingRule> rules = gr.get(BandwidthThrottlingRule.class, ids);
            bandwidthThrottlingService.disableSelectedRules(rules);
        } catch (final Throwable t) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }

    /**
     * Enabling requires the JOB_USE_BANDWIDTH_THROTTLING license property to be true, as save
     * does.
     */
    @RemotingApiMethod
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_BANDWIDTH_THROTTLING, value = true)
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void enable(final Long... ids) throws BandwidthThrottlingManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            final List<BandwidthThrottlingRule> rules = gr.get(BandwidthThrottlingRule.class, ids);
            bandwidthThrottlingService.enableSelectedRules(rules);
        } catch (final Throwable t) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }

    /**
     * For null or empty input this returns Collections.emptyList(), not a new list, so callers get
     * an immutable empty list in that case.
     */
    private List<BandwidthThrottlingRuleDto> toDtoRules(final List<BandwidthThrottlingRule> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        final List<BandwidthThrottlingRuleDto> dtoList = new ArrayList<>(list.size());
        for (final BandwidthThrottlingRule rule : list) {
            dtoList.add(toDto(rule));
        }
        return dtoList;
    }

    /**
     * Converts one rule. The schedule is converted once and is also used to work out activeNow, so
     * both reflect the same Schedule object.
     */
    private BandwidthThrottlingRuleDto toDto(final BandwidthThrottlingRule rule) {
        ScheduleDto scheduleDto = null;
        final Schedule schedule = rule.getSchedule();
        if (schedule != null) {
            scheduleDto = DtoHelperService.create(schedule);
        }

        // Target vids are never null in the DTO: a null or empty set is replaced by an empty set.
        final BandwidthThrottlingRuleDto dto = new BandwidthThrottlingRuleDto()
                .setId(rule.getId())
                .setName(rule.getName())
                .setType(DtoHelperService.convertTo(BandwidthThrottlingRuleDto.TYPE.class, rule.getType()))
                .setLimitNumber(rule.getLimitNumber())
                .setLimitUnit(DtoHelperService.convertTo(BandwidthThrottlingRuleDto.LIMIT_UNIT.class,
                        rule.getLimitUnit()))
                .setTargetVids(CollectionUtils.isNullOrEmpty(rule.getTargetVids()) ? Collections.emptySet() : rule.getTargetVids())
                .setActiveNow(!BandwidthThrottlingRule.STATE.DISABLED.equals(rule.getState())
                        && (schedule == null || ScheduleUtils.isOnSchedule(schedule)))
                .setState(DtoHelperService.convertTo(BandwidthThrottlingRuleDto.STATE.class, rule.getState()))
                .setSchedule(scheduleDto);

        // a scheduled rule whose schedule is currently in effect is reported as active on schedule
        if (BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(rule.getState())
                && dto.getActiveNow()) {
            dto.setState(BandwidthThrottlingRuleDto.STATE.ACTIVE_ON_SCHEDULE);
        }

        return dto;
    }

    /**
     * Undoes the state adjustment that toDto makes: ACTIVE_ON_SCHEDULE maps back to
     * WAITING_ON_SCHEDULE, and every other DTO state is converted by matching it through
     * DtoHelperService.
     */
    private BandwidthThrottlingRule.STATE toRuleState(final BandwidthThrottlingRuleDto.STATE state) {
        return BandwidthThrottlingRuleDto.STATE.ACTIVE_ON_SCHEDULE.equals(state)
                ? BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE
                : DtoHelperService.convertTo(BandwidthThrottlingRule.STATE.class, state);
    }

    /**
     * Removes every criterion whose name equals criterionName, ignoring case, at any depth of
     * nested criteria. Null entries are dropped. A group left with no children after the removal
     * is dropped too. For example, removing "schedule" from [name, group{schedule}] gives [name].
     * Surviving groups get their child lists replaced in place, so the original criterion objects
     * are changed.
     */
    private List<DataFilterCriterion> removeCriteriaByName(final List<DataFilterCriterion> criteria,
                                                           final String criterionName) {

        if (criteria == null || criteria.isEmpty()) {
            // A mutable list is returned for empty input too, because the job filter path appends
            // to the result.
            return new ArrayList<>();
        }

        final List<DataFilterCriterion> result = new ArrayList<>(criteria.size());

        for (final DataFilterCriterion criterion : criteria) {
            if (criterion == null) {
                continue;
            }

            if (criterion.getName() != null && criterion.getName().equalsIgnoreCase(criterionName)) {
                continue;
            }

            if (criterion.getCriteria() != null && !criterion.getCriteria().isEmpty()) {
                final List<DataFilterCriterion> childCriteria = removeCriteriaByName(criterion.getCriteria(),
                        criterionName);
                if (childCriteria.isEmpty()) {
                    continue;
                }
                criterion.setCriteria(childCriteria);
            }

            result.add(criterion);
        }

        return result;
    }
    /**
     * Builds a GetBandwidthThrottlingRuleListRequest by reading named string values, limit bounds,
     * type and state lists, and the sort and paging fields from the request.
     */
    private GetBandwidthThrottlingRuleListRequest createGetBandwidthListRequest(GetBandwidthThrottlingRuleListRequestDto request){
        GetBandwidthThrottlingRuleListRequest cri = new GetBandwidthThrottlingRuleListRequest();

        cri.setName(request.getStringValue("name"));
        cri.setRuleName(request.getStringValue("ruleName"));

        cri.setJobName(request.getStringValue("job"));// job filter
        cri.setLimitFrom(request.getLimitFrom());
        cri.setLimitTo(request.getLimitTo());

        final java.util.List<DataFilterCriterion> criReq = request.getFilter().getCriteria();
        // Only the presence of a limitUnit criterion is checked, not its value; when one is
        // present, the unit is set to MBITPS.
        final java.util.Optional<DataFilterCriterion> limitUnit =
                criReq.stream().filter(c->c.getName().equals("limitUnit")).findFirst();

        if(limitUnit.isPresent()) {
            cri.setLimitUnit(BandwidthThrottlingRule.LIMIT_UNIT.MBITPS);
        }

        final List<Integer> typeValues = request.getListIntegerValue("type");
        final List<BandwidthThrottlingRule.TYPE> types = new ArrayList<>();

        if(!CollectionUtils.isNullOrEmpty(typeValues)) {
            // Type values are kept only if they are the ordinal of PERJOB or GLOBAL, so every
            // value that reaches the map is one of those two. Any value other than the PERJOB
            // ordinal therefore means GLOBAL. The method reference evaluates getFilterTypes()
            // once, not once per element.
            types.addAll(typeValues.stream().filter(getFilterTypes()::contains)
                    .map(c-> c == BandwidthThrottlingRule.TYPE.PERJOB.ordinal()
                            ? BandwidthThrottlingRule.TYPE.PERJOB : BandwidthThrottlingRule.TYPE.GLOBAL)
                    .collect(Collectors.toList()));
        }
        cri.setTypes(types);

        final List<Integer> stateValues = request.getListIntegerValue("state");
        final List<BandwidthThrottlingRule.STATE> states = new ArrayList<>();
        if(!CollectionUtils.isNullOrEmpty(stateValues)) {
            // States follow the same scheme as types: only the ordinals of ACTIVE and DISABLED
            // pass, so values such as the WAITING_ON_SCHEDULE ordinal are dropped rather than
            // mapped.
            states.addAll(stateValues.stream().filter(getFilterStates()::contains)
                    .map(c-> c == BandwidthThrottlingRule.STATE.ACTIVE.ordinal()
                            ? BandwidthThrottlingRule.STATE.ACTIVE : BandwidthThrottlingRule.STATE.DISABLED)
                    .collect(Collectors.toList()));
        }
        cri.setStates(states);

        // A null sortAsc is read as descending, because Boolean.TRUE.equals(null) is false.
        cri.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc()))
                .setSortColumnName(request.getFilter().getSort())
                .setStart(request.getFilter().getStart()).setCount(request.getFilter().getCount());

        return cri;
    }
    /**
     * Returns a new list on each call, holding the ordinals of the two type values that the type
     * filter accepts.
     */
    private List<Integer> getFilterTypes(){
        final List<Integer> types = new ArrayList<>();

        types.add(BandwidthThrottlingRule.TYPE.PERJOB.ordinal());
        types.add(BandwidthThrottlingRule.TYPE.GLOBAL.ordinal());

        return types;
    }
    /**
     * Returns a new list on each call, holding the ordinals of the only two states that the state
     * filter accepts.
     */
    private List<Integer> getFilterStates(){
        final List<Integer> states = new ArrayList<>();

        states.add(BandwidthThrottlingRule.STATE.ACTIVE.ordinal());
        states.add(BandwidthThrottlingRule.STATE.DISABLED.ordinal());

        return states;
    }



}
