/*
 * Routes monitoring-report operations to a MonitoringReportServiceIntegration chosen by hypervisor
 * MONITORING_TYPE, and adds some logic of its own on top. Most public methods look up the
 * integration for the given or requested type at call time and delegate to it. On any Throwable
 * they either pass it to the alerter and rethrow it wrapped in MonitoringReportServiceException,
 * or only wrap it. listMonitoringReports sends one request to several types and merges what comes
 * back. getLineChartData retries chart queries at coarser data-point settings until one returns
 * values. The dependent-report lookups skip the integrations and call gr directly, splitting long
 * source-vid lists into chunks.
 */
package com.company.product.services.datasecurity.report.core;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.datasecurity.monitoring.core.call.CollectReportChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.report.core.call.CollectValidDatesRequest;
import com.company.product.services.datasecurity.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.GetDependentMonitoringReportResponse;
import com.company.product.services.datasecurity.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportsResponse;
import com.company.product.services.datasecurity.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.datasecurity.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.exception.MonitoringReportServiceException;
import com.company.product.services.datasecurity.report.core.integration.MonitoringReportServiceIntegration;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportContainer;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportObject;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "MonitoringReportService". Its only fields are injected
 * collaborators and one constant, so calls share no mutable state held in this class.
 */
@Service("MonitoringReportService")
public class MonitoringReportService {
    /**
     * The qualifier picks the "AlerterMonitoring" Alerter bean. Most catch blocks pass failures
     * here before rethrowing. getLineChartData's outer catch, getMonitoringCollectedDataCount,
     * collectDatePickerValidDates and isReportItem wrap without it.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Integrations are resolved on every call through getIntegrations(...).get(type), with no
     * caching in this class.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private GenericResolver gr;

    /**
     * Maximum number of source vids placed in one IN filter. A list of 2500 vids is queried as
     * three chunks of 1000, 1000 and 500.
     */
    private static final int SOURCE_VID_CHUNK_SIZE = 1000;

    /**
     * Uses request.getHvType() to pick the integration. Because the catch takes Throwable, runtime
     * exceptions and Errors from the lookup or the call also reach the alerter and leave only as
     * MonitoringReportServiceException.
     */
    public void saveGroup(SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).saveGroup(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Same lookup, delegate and wrap steps as saveGroup. Nothing is returned, so success shows
     * only as the absence of an exception.
     */
    public void save(SaveMonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).save(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * The hypervisor type is an explicit argument here rather than a request field. The
     * integration's DTO is returned as is, including null if the integration returns null.
     */
    public MonitoringReportDto getMonitoringReport(String vid, CommonConstants.MONITORING_TYPE hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringReport(vid);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * The whole vids array goes to the single integration for hvType in one call. Reports of other
     * types need separate calls.
     */
    public void deleteMonitoringReports(String[] vids, CommonConstants.MONITORING_TYPE hvType) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).deleteMonitoringReports(vids);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Unlike the single-type methods, this one asks several integrations and merges their answers.
     * One type failing does not fail the whole call.
     */
    public MonitoringReportsResponse listMonitoringReports(MonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            List<CommonConstants.MONITORING_TYPE> hvTypes = request.getHvType();
            // A null or empty type list returns an empty response with total 0, and no integration
            // is consulted.
            if (hvTypes == null || hvTypes.isEmpty()) {
                return new MonitoringReportsResponse(Collections.emptyList(), 0);
            }

            List<MonitoringReportDto> mergedItems = new ArrayList<>();
            int totalCount = 0;

            // The same request object is passed unchanged to each type's integration. Items are
            // appended in the order the types appear in the list.
            for (CommonConstants.MONITORING_TYPE hvType : hvTypes) {
                // A failure for one type is logged and that type is skipped. The caller may get a
                // partial list with no error signalled. Only failures outside this loop reach the
                // outer catch and are rethrown.
                try {
                    MonitoringReportsResponse partial = integrationLocatorService
                            .getIntegrations(MonitoringReportServiceIntegration.class)
                            .get(hvType)
                            .listMonitoringReports(request);

                    // A null partial response counts as no data for that type. It adds neither
                    // items nor total.
                    if (partial == null) {
                        continue;
                    }

                    if (partial.getItems() != null) {
                        mergedItems.addAll(partial.getItems());
                    }

                    // The total is the sum of the totals each integration reports, not the size of
                    // the merged list. For example, one type returning 10 items with total 25 and
                    // another returning 5 with total 5 gives 15 items and total 30.
                    totalCount += partial.getTotal();
                }
                catch (Throwable t) {
                    alerter.error(t);
                }
            }

            return new MonitoringReportsResponse(mergedItems, totalCount);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    public void moveToGroup(MonitoringReportMoveToGroupRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).moveToGroup(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    public void deleteGroup(MonitoringReportDeleteGroupRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).deleteGroup(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    public MonitoringReportGroupDto getGroup(String vid, CommonConstants.MONITORING_TYPE hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getGroup(vid);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    public void rename(MonitoringReportRenameRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).rename(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    public MonitoringReportSummaryDto getReportSummary(String vid, CommonConstants.MONITORING_TYPE hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getReportSummary(vid);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Passes the UI DataFilter straight through. The ListResult comes from the integration
     * unmodified.
     */
    public ListResult getRansomwareThreatDetail(CommonConstants.MONITORING_TYPE hvType, DataFilter filter) throws MonitoringReportServiceException {
        try
        {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getRansomwareThreatDetail(filter);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    public MonitoringReportSettingDto getReportSetting(String vid, CommonConstants.MONITORING_TYPE hvType) throws MonitoringReportServiceException {
        try {
            // The integration method takes a second argument, which is always null from here.
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getReportSetting(vid, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * The CreateReportResponse is whatever the integration for request.getHvType() returns.
     */
    public CreateReportResponse createReport(CreateMonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).createReport(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Builds chart data for one vid and counter. The requested filter is the starting granularity,
     * and coarser ones are tried in turn while results come back empty. If the final result is
     * still empty but hourly data exists in the range, the response is flagged notEnoughData
     * instead of being left plainly empty.
     */
    public MonitoringLineChartResponse getLineChartData(CollectReportChartDataRequest request) throws MonitoringReportServiceException {
        try {
            MonitoringLineChartResponse monitoringLineChartResponse = new MonitoringLineChartResponse();

            String vid = request.getVid();
            MonitoringCollectedData.COUNTER_TYPE counterType = request.getCounterType();
            // Both bounds are widened to whole minutes. A request from 10:15:42.300 to
            // 11:20:05.100 becomes 10:15:00.000 to 11:20:59.999, so partial minutes at either end
            // are included.
            DateTime fromDate = new DateTime(request.getFromDate()).withMillisOfSecond(0).withSecondOfMinute(0);
            DateTime toDate = new DateTime(request.getToDate()).withMillisOfSecond(999).withSecondOfMinute(59);
            VmwareMntConstants.MONITORING_DATE_FILTER filter = request.getFilter();

            // When there is no data at first; generate a new date filter
            int aggregatedNumberMonth = 4;
            // These are passed as aggregateNumber with ONE_WEEK data points. 4 is used for month
            // views and 24 * 2 = 48 for year views.
            int aggregatedNumberYear = 24 * 2;
            // Set once a case falls through because its query came back empty. It stops the next
            // case from padding toDate again, so only the filter the caller asked for pads the end
            // time.
            boolean fromNoData = false;

            // HOUR, DAY, WEEK and MONTH break only when their query returns values; otherwise they
            // fall into the next case. A HOUR request with no hourly data tries ONE_DAY, then
            // ONE_WEEK, then ONE_WEEK with aggregate 4, then aggregate 48. YEAR always breaks, so
            // the chain never reaches CUSTOM or default.
            switch (filter) {
                case HOUR:
                    monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, counterType);
                    // No hourly values means control continues into DAY with toDate unchanged.
                    if (monitoringLineChartResponse.getValues().size() == 0) {
                        fromNoData = true;
                    } else {
                        break;
                    }

                case DAY:
                    if (!fromNoData) {
                        // Padding applies only when DAY is the requested filter: 10 minutes here,
                        // then 1 hour for WEEK, 4 hours for MONTH and 2 days for YEAR. A DAY
                        // request ending at 23:59:59.999 queries up to 00:09:59.999 the next day.
                        toDate = toDate.plusMinutes(10);
                    }

                    monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY, counterType);
                    if (monitoringLineChartResponse.getValues().size() == 0) {
                        fromNoData = true;
                    } else {
                        break;
                    }

                case WEEK:
                    if (!fromNoData) {
                        toDate = toDate.plusHours(1);
                    }

                    monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType);
                    if (monitoringLineChartResponse.getValues().size() == 0) {
                        fromNoData = true;
                    } else {
                        break;
                    }

                case MONTH:
                    if (!fromNoData) {
                        toDate = toDate.plusHours(4);
                    }

                    // MONTH does not use a month data-point type. It asks for ONE_WEEK points with
                    // aggregate 4, the same query CUSTOM uses for 8 to 30 day spans.
                    monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                    if (monitoringLineChartResponse.getValues().size() == 0) {
                        fromNoData = true;
                    } else {
                        break;
                    }

                case YEAR:
                    if (!fromNoData) {
                        toDate = toDate.plusDays(2);
                    }

                    // The last step of the fall-through chain. Its result is kept even when empty,
                    // and the notEnoughData check below then decides the flag.
                    monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                    break;

                case CUSTOM:
                    MonitoringCollectedData.DATA_POINT_TYPE DATA_POINT_TYPE;

                    // Counts whole days up to one day past toDate, so a span inside a single
                    // calendar day gives 1. From 00:00:00 on one day to 23:59:59.999 six days
                    // later yields 7. If toDate is before fromDate, the count is 0 or negative and
                    // falls to the last branch.
                    int betweenDays = Days.daysBetween(fromDate, toDate.plusDays(1)).getDays();
                    // Spans of 2 to 7 days pick ONE_WEEK, 8 to 30 pick ONE_MONTH, and over 30 pick
                    // ONE_YEAR. Anything else, including 1 or less, picks ONE_DAY. Each choice
                    // also pads toDate by the same amount the matching fixed filter uses.
                    if (betweenDays > 1 && betweenDays <= 7 ) {
                        toDate = toDate.plusHours(1);
                        DATA_POINT_TYPE = MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK;
                    } else if (betweenDays > 7 && betweenDays <= 30 ) {
                        toDate = toDate.plusHours(4);
                        DATA_POINT_TYPE = MonitoringCollectedData.DATA_POINT_TYPE.ONE_MONTH;
                    } else if (betweenDays > 30) {
                        toDate = toDate.plusDays(2);
                        DATA_POINT_TYPE = MonitoringCollectedData.DATA_POINT_TYPE.ONE_YEAR;
                    } else {
                        toDate = toDate.plusMinutes(10);
                        DATA_POINT_TYPE = MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY;
                    }

                    // The chosen DATA_POINT_TYPE only selects which fallback chain runs. ONE_MONTH
                    // and ONE_YEAR are never sent to the integration; those spans are queried as
                    // ONE_WEEK with an aggregate number.
                    if (DATA_POINT_TYPE == MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY) {
                        monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, DATA_POINT_TYPE, counterType);
                        if (monitoringLineChartResponse.getValues().size() == 0) {
                            // The first ONE_WEEK retry extends the range by one more day. The two
                            // aggregated retries after it go back to the padded toDate.
                            monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType);
                        }
                        if (monitoringLineChartResponse.getValues().size() == 0) {
                            monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        }

                        if (monitoringLineChartResponse.getValues().size() == 0) {
                            monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (DATA_POINT_TYPE == MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK) {
                        monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, DATA_POINT_TYPE, counterType);
                        if (monitoringLineChartResponse.getValues().size() == 0) {
                            monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        }

                        if (monitoringLineChartResponse.getValues().size() == 0) {
                            monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (DATA_POINT_TYPE == MonitoringCollectedData.DATA_POINT_TYPE.ONE_MONTH) {
                        // Month-sized spans start at ONE_WEEK with aggregate 4 and fall back once
                        // to aggregate 48. Year-sized spans try only aggregate 48.
                        monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        if (monitoringLineChartResponse.getValues().size() == 0) {
                            monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (DATA_POINT_TYPE == MonitoringCollectedData.DATA_POINT_TYPE.ONE_YEAR) {
                        monitoringLineChartResponse = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                    }
                    break;

                default:
                    // Any other filter value, a null one, fails here. The outer catch turns it
                    // into MonitoringReportServiceException.
                    throw new FeatureNotSupportedException();
            }

            // Runs for every filter. It counts raw ONE_HOUR points over the same, possibly padded,
            // range. A positive count means data exists but not enough for the chosen view, so the
            // caller can tell that apart from no data at all.
            if (monitoringLineChartResponse.getValues().size() == 0) {
                MonitoringCollectedData.DATA_POINT_TYPE dpt = MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR;
                int dataCount = getMonitoringCollectedDataCount(vid, request.getHvType(), fromDate, toDate, dpt, counterType);
                if (dataCount > 0) {
                    monitoringLineChartResponse.setNotEnoughData(true);
                }
            }

            return monitoringLineChartResponse;
        }
        catch (Throwable t) {
            // No alerter call here. The chart-fetch helpers have already reported their own
            // failures, and the exception is wrapped again around theirs.
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Unaggregated chart query, used for ONE_HOUR and ONE_DAY points and for the first ONE_WEEK
     * attempts.
     */
    private MonitoringLineChartResponse getCollectedMonitoringLineChartDto(
            String vid,
            CommonConstants.MONITORING_TYPE  hvType,
            DateTime fromDate,
            DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType
    ) throws MonitoringReportServiceException
    {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Same as the overload above, but forwards aggregateNumber; in this class it is called with 4
     * or 48.
     */
    private MonitoringLineChartResponse getCollectedMonitoringLineChartDto(
            String vid,
            CommonConstants.MONITORING_TYPE  hvType,
            DateTime fromDate,
            DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType,
            int aggregateNumber
    ) throws MonitoringReportServiceException
    {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType, aggregateNumber);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Used only for the notEnoughData check. Failures are wrapped without being sent to the
     * alerter.
     */
    private int getMonitoringCollectedDataCount(
            String vid,
            CommonConstants.MONITORING_TYPE hvType,
            DateTime fromDate,
            DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringCollectedDataCount(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * The only public delegate that never throws. A failure is logged and 0 is returned, so
     * callers cannot tell an error from a count of zero.
     */
    public Integer getMonitoringReportCount(CommonConstants.MONITORING_TYPE hvType) {
        Integer totalCount = 0;
        try {
            totalCount = integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringReportCount();
        } catch (Throwable t) {
            alerter.error(t);
        }
        return totalCount;
    }

    /**
     * Returns the integration's list unmodified for the request's hypervisor type.
     */
    public List<MonitoringReportDto> getExistReports(MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).getExistReports(request);
        } catch (Throwable t) {
             alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Failures here are wrapped without an alerter call.
     */
    public List<DateTime> collectDatePickerValidDates(CollectValidDatesRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).collectValidDates(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * As with collectDatePickerValidDates, errors are wrapped but not sent to the alerter.
     */
    public boolean isReportItem(String vid, CommonConstants.MONITORING_TYPE hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).isReportItem(vid);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Wraps the vid in a one-element list, so single and batch lookups share the same chunked
     * query and dedup logic.
     */
    public GetDependentMonitoringReportResponse getDependentMonitoringReportObjectBySourceVid(String sourceVid) {
        return getDependentMonitoringReportObjectsBySourceVids(Collections.singletonList(sourceVid));
    }

    /**
     * Finds monitoring reports that reference any of the given source vids. It returns every
     * matching source vid together with the distinct reports they belong to. Nothing is caught
     * here, so failures from gr propagate unchanged.
     */
    public GetDependentMonitoringReportResponse getDependentMonitoringReportObjectsBySourceVids(List<String> sourceVids) {
        List<MonitoringReportObject> monitoringReportObjects =
                getMonitoringReportObjectsBySourceVids(sourceVids);

        if (monitoringReportObjects.isEmpty())
            return new GetDependentMonitoringReportResponse(
                    Collections.emptyList(),
                    Collections.emptyList());

        // Sized for the worst case of one distinct report per object.
        List<MonitoringReport> blockingMonitoringReports = new ArrayList<>(monitoringReportObjects.size());
        List<String> blockingVidList = new ArrayList<>(monitoringReportObjects.size());
        Set<Long> reportIds = new HashSet<>(monitoringReportObjects.size());

        for (MonitoringReportObject object : monitoringReportObjects) {
            // Set.add returns false for a report id already seen, so each report is looked up with
            // gr.get at most once. Five objects spread over two reports cause two lookups and give
            // at most two reports.
            if (reportIds.add(object.getReportId())) {
                MonitoringReport mr = gr.get(MonitoringReport.class, object.getReportId());
                if (mr != null) {
                    blockingMonitoringReports.add(mr);
                }
            }
            // Added for every object, even when its report id repeated or its lookup returned
            // null. The vid list can therefore hold duplicates and be longer than the report list.
            blockingVidList.add(object.getSourceVid());
        }

        return new GetDependentMonitoringReportResponse(blockingVidList, blockingMonitoringReports);
    }

    /**
     * Queries in chunks of SOURCE_VID_CHUNK_SIZE so no single IN list exceeds that size. An empty
     * list runs no query and returns an empty result.
     */
    private List<MonitoringReportObject> getMonitoringReportObjectsBySourceVids(List<String> sourceVids) {
        List<MonitoringReportObject> monitoringReportObjects = new ArrayList<>();
        for (int from = 0; from < sourceVids.size(); from += SOURCE_VID_CHUNK_SIZE) {
            // subList is a view on sourceVids. The min keeps the last chunk in range; with 2500
            // vids the third chunk is indices 2000 to 2500.
            List<String> chunk = sourceVids.subList(from, Math.min(from + SOURCE_VID_CHUNK_SIZE, sourceVids.size()));

            // The callback appends each match to the shared result list, so results accumulate
            // across chunks in chunk order.
            gr.iterateMultipleByFilter(MonitoringReportObject.class,
                    monitoringReportObjects::add,
                    Filter.create("sourceVid", FilterCriterion.TYPE.IN, chunk)
                            .setUseUnlimitedCount(true)
            );
        }

        return monitoringReportObjects;
    }

    /**
     * Container counterpart of the object lookup, for a single source vid. There is no report-id
     * dedup here, so a report linked by several containers is looked up and listed once per
     * container.
     */
    public GetDependentMonitoringReportResponse getDependentMonitoringReportContainer(String sourceVid) {
        List<MonitoringReportContainer> monitoringReportContainers =
                getMonitoringReportContainersBySourceVid(sourceVid);

        if (monitoringReportContainers.isEmpty())
            return new GetDependentMonitoringReportResponse(
                    Collections.emptyList(),
                    Collections.emptyList());

        List<MonitoringReport> blockingMonitoringReports = new ArrayList<>(monitoringReportContainers.size());
        List<String> blockingVidList = new ArrayList<>(monitoringReportContainers.size());

        for (MonitoringReportContainer container : monitoringReportContainers) {
            // A null lookup result leaves that report out, but the container's source vid is still
            // added below.
            MonitoringReport mr = gr.get(MonitoringReport.class, container.getReportId());
            if (mr != null) {
                blockingMonitoringReports.add(mr);
            }

            blockingVidList.add(container.getSourceVid());
        }

        return new GetDependentMonitoringReportResponse(blockingVidList, blockingMonitoringReports);
    }

    /**
     * The attributes are given as a flat name/value array, here the single pair "sourceVid" and
     * its value. The second argument is always null from this method.
     */
    private List<MonitoringReportContainer> getMonitoringReportContainersBySourceVid(String sourceVid) {
        return gr.getMultipleByAttribute(MonitoringReportContainer.class, null, new Object[]{
                "sourceVid", sourceVid,
        });
    }

}
