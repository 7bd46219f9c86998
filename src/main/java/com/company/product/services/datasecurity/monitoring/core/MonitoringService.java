/*
 * Serves monitoring data for charts, summaries and alarms, per hypervisor type. Most methods ask
 * IntegrationLocatorService for the MonitoringServiceIntegration registered under a HvType,
 * delegate the call to it, and wrap any Throwable in MonitoringServiceException. The line chart
 * path picks a data point granularity from the request filter, falls back to coarser data when a
 * query comes back empty, and flags windows that hold only raw hourly samples. The radial chart
 * path turns byte counts into description text. The event methods clear matching alarms through
 * the Alerter before raising a new one, and the remove methods delete MonitoringMetricSummary rows
 * for a discovery item vid through GenericResolver.
 */
package com.company.product.services.datasecurity.monitoring.core;

import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.MONITORING_DATE_FILTER;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
import com.company.product.services.datasecurity.monitoring.core.call.CollectChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.CollectDonutChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.CollectHorizontalBarChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.CollectValidDatesRequest;
import com.company.product.services.datasecurity.monitoring.core.call.FirstTimeDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.GetMonitoringResponse;
import com.company.product.services.datasecurity.monitoring.core.call.HorizontalBarChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringDonutChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.RadialBarChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.SaveMonitoringRequest;
import com.company.product.services.datasecurity.monitoring.core.events.EventError277;
import com.company.product.services.datasecurity.monitoring.core.events.EventError278;
import com.company.product.services.datasecurity.monitoring.core.events.EventError335;
import com.company.product.services.datasecurity.monitoring.core.integration.MonitoringServiceIntegration;
import com.company.product.services.datasecurity.monitoring.core.model.MonitoringCollectedDataDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.RenderingUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("MonitoringService")
public class MonitoringService {

	/**
	 * Used both to log failures, in some catch blocks only, and to remove and raise monitoring
	 * alarms.
	 */
	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;	
	@Autowired
	protected TaskExecutorService taskExecutorService;
	@Autowired 
	private IntegrationLocatorService integrationLocatorService;
	/**
	 * Resolver for the MonitoringMetricSummary queries and deletions in the remove methods.
	 */
	@Autowired
	private GenericResolver gr;
	
	/**
	 * Unlike most delegating methods here, this one also logs the failure through the alerter
	 * before wrapping it. A failed lookup of the integration for the hvType is caught and wrapped
	 * the same way.
	 */
	public void saveMonitoring(SaveMonitoringRequest request) throws MonitoringServiceException {		
			try {
				integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).save(request);
			} catch (Throwable t) {
				alerter.error(t);
				throw new MonitoringServiceException(t);
			}
	}
	
	public GetMonitoringResponse getMonitoringDto(CommonConstants.HvType hvType) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringDto();
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}
	
	/**
	 * Builds the radial chart from the single ONE_HOUR data point of the item and counter. Returns
	 * null, not an empty response, when the integration has no data for it.
	 */
	public RadialBarChartResponse getRadialBarChartData(CollectChartDataRequest request) throws MonitoringServiceException {
		try {
			MonitoringCollectedDataDto mntData = getCollectedMonitoringRadialBarChartDto(request.getVid(), request.getHvType(), DATA_POINT_TYPE.ONE_HOUR, request.getCounterType());
			if (mntData == null) {
				return null;
			}
			RadialBarChartResponse dto = new RadialBarChartResponse().setValue(mntData.getValue()).setAvailable(mntData.isAvailable());
			// Each description is set only when its source value is present, so a null value
			// leaves that description unset.
			if (mntData.getValue1() != null) {
				dto.setDescription(RenderingUtils.prettyBytes(mntData.getValue1()));
			}
			if (mntData.getValue2() != null) {
				String description1 = "";
				// A zero value2 still sets description1, but to an empty string. For example,
				// value2 = 0 gives "", while value2 = 2048 gives the localized text built from
				// value and prettyBytes(2048).
				if (!mntData.getValue2().equals(0L)) {
					description1 = Lang.get("monitoring.services.format.chart.gb.description", new Object[]{mntData.getValue(), RenderingUtils.prettyBytes(mntData.getValue2())});
				}
				dto.setDescription1(description1);
			}
			
			return dto;
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}
	
	/**
	 * Each request filter maps to a data point type, and an empty result walks on to coarser data.
	 * If nothing is found at any level, the ONE_HOUR sample count decides whether notEnoughData is
	 * set.
	 */
	public MonitoringLineChartResponse getLineChartData(CollectChartDataRequest request) throws MonitoringServiceException {
		try {
			//Prepare data
			MonitoringLineChartResponse dto = new MonitoringLineChartResponse();
			String vid = request.getVid();
			COUNTER_TYPE counterType = request.getCounterType();
			// Widens the window to whole minutes. For example, from 10:15:42.300 becomes
			// 10:15:00.000 and to 11:20:05.100 becomes 11:20:59.999.
			DateTime fromDate = new DateTime(request.getFromDate()).withMillisOfSecond(0).withSecondOfMinute(0);
			DateTime toDate = new DateTime(request.getToDate()).withMillisOfSecond(999).withSecondOfMinute(59);
			MONITORING_DATE_FILTER filter = request.getFilter();
			// Passed with ONE_WEEK data points to the integration's aggregated query, which stands
			// in for month (4) and year (48) views. The integration decides how the number is
			// applied.
			int aggregatedNumberMonth = 4;
			int aggregatedNumberYear = 48;
			
			//Collect data; when a filter yields no values, fall through to the next coarser one
			boolean fromNoData = false;
			// The HOUR to YEAR cases deliberately lack breaks. Each case breaks only when its
			// query returned values; otherwise it sets fromNoData and runs the next coarser case.
			switch (filter) {
			case HOUR:
				dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, DATA_POINT_TYPE.ONE_HOUR, counterType);
				if (dto.getValues().size() != 0) {
					break;
				}
				// Once set, fromNoData stops every later case from padding toDate again. For
				// example, an empty HOUR query drops into DAY and queries ONE_DAY over the
				// unpadded window.
				fromNoData = true;
			case DAY:
				// The padding (10 minutes, 1 hour, 4 hours, 2 days) is applied only for the filter
				// the caller actually chose.
				if (!fromNoData) {
					toDate = toDate.plusMinutes(10);
				}
				dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, DATA_POINT_TYPE.ONE_DAY, counterType);
				if (dto.getValues().size() != 0) {
					break;
				}
				fromNoData = true;
			case WEEK:
				if (!fromNoData) {
					toDate = toDate.plusHours(1);
				}
				dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, DATA_POINT_TYPE.ONE_WEEK, counterType);
				if (dto.getValues().size() != 0) {
					break;
				}
				fromNoData = true;
			case MONTH:
				if (!fromNoData) {
					toDate = toDate.plusHours(4);
				}
				// MONTH has no data point type of its own here: it reads ONE_WEEK points with
				// aggregation 4.
				dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
				if (dto.getValues().size() != 0) {
					break;
				}
				fromNoData = true;
			case YEAR:
				if (!fromNoData) {
					toDate = toDate.plusDays(2);
				}
				dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
				// YEAR is the last fallback and breaks even when empty, so the check after the
				// switch handles that case.
				break;
			case CUSTOM:
				// The extra day makes a single-day range count as 1. For example, day 1 00:00 to
				// day 1 23:59:59.999 gives 1, which lands in the else branch (ONE_DAY, 10-minute
				// pad). Day 1 to day 7 23:59 gives 7, so ONE_WEEK. Zero or negative values, such
				// as toDate before fromDate, also fall to ONE_DAY.
				int betweenDays = Days.daysBetween(fromDate, toDate.plusDays(1)).getDays();
				DATA_POINT_TYPE filterType;
				if (betweenDays > 1 && betweenDays <= 7) {
					toDate = toDate.plusHours(1);
					filterType = DATA_POINT_TYPE.ONE_WEEK;
				} else if (betweenDays > 7 && betweenDays <= 30) {
					toDate = toDate.plusHours(4);
					filterType = DATA_POINT_TYPE.ONE_MONTH;
				} else if (betweenDays > 30){
					toDate = toDate.plusDays(2);
					filterType = DATA_POINT_TYPE.ONE_YEAR;
				} else {
					toDate = toDate.plusMinutes(10);
					filterType = DATA_POINT_TYPE.ONE_DAY;
				}
				//Fall back to coarser data points when none are found
				if (filterType == DATA_POINT_TYPE.ONE_DAY) {
					// Every CUSTOM query adds one more day on top of the padding already applied
					// to toDate. The chain here is ONE_DAY, then ONE_WEEK, then ONE_WEEK
					// aggregated by 4, then by 48, stopping at the first non-empty result.
					dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), filterType, counterType);
					if (dto.getValues().size() == 0) {
						dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), DATA_POINT_TYPE.ONE_WEEK, counterType);
					}
					if (dto.getValues().size() == 0) {
						dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
					}
					if (dto.getValues().size() == 0) {
						dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
					}
				} else if (filterType == DATA_POINT_TYPE.ONE_WEEK) {
					// Same chain as the ONE_DAY branch, minus the ONE_DAY step.
					dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), filterType, counterType);
					if (dto.getValues().size() == 0) {
						dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
					}
					if (dto.getValues().size() == 0) {
						dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
					}
				} else if (filterType == DATA_POINT_TYPE.ONE_MONTH) {
					// ONE_MONTH and ONE_YEAR only select a branch; the queries themselves use
					// ONE_WEEK points aggregated by 4 or 48.
					dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
					if (dto.getValues().size() == 0) {
						dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
					}
				}  else if (filterType == DATA_POINT_TYPE.ONE_YEAR) {
					dto = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
				}
				break;
			default:
				// Reached for any filter not listed, including null once the switch dereferences
				// it. The catch below wraps it into MonitoringServiceException.
				throw new FeatureNotSupportedException();
			}
			// Counts raw ONE_HOUR samples over fromDate and the possibly padded toDate, without
			// CUSTOM's extra day. Some samples but no chart points yields notEnoughData = true; no
			// samples leaves the flag untouched.
			if (dto.getValues().size() == 0) {
				DATA_POINT_TYPE dpt = DATA_POINT_TYPE.ONE_HOUR;
				int dataCount = getMonitoringCollectedDataCount(vid, request.getHvType(), fromDate, toDate, dpt, counterType);
				if (dataCount > 0) {
					dto.setNotEnoughData(true);
				}
			}
			return dto;
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Non-aggregated query. A failure is logged through the alerter here, then wrapped again by
	 * getLineChartData's own catch.
	 */
	private MonitoringLineChartResponse getCollectedMonitoringLineChartDto(String vid, HvType hvType, DateTime fromDate, DateTime toDate, DATA_POINT_TYPE dataPointType, COUNTER_TYPE counterType)
			throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType);
		} catch (Throwable t) {
			alerter.error(t);
			throw new MonitoringServiceException(t);
		}
	}
	
	/**
	 * Aggregated variant: aggregatedNumber is forwarded unchanged, as 4 for month views and 48 for
	 * year views from getLineChartData.
	 */
	private MonitoringLineChartResponse getCollectedMonitoringLineChartDto(String vid, HvType hvType, DateTime fromDate, DateTime toDate, DATA_POINT_TYPE dataPointType, COUNTER_TYPE counterType, int aggregatedNumber)
			throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType, aggregatedNumber);
		} catch (Throwable t) {
			alerter.error(t);
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Plain delegation; failures are wrapped without being logged.
	 */
	public int getMonitoringItemCount(CommonConstants.HvType hvType) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringItemCount();
		}catch (Throwable t){
			throw new MonitoringServiceException(t);
		}
	}

	public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).collectValidDates(request);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * The only method that guards the lookup. A null hvType, or one with no registered
	 * integration, returns false instead of throwing, and the short-circuit order keeps get from
	 * running in those cases.
	 */
	public boolean isExistedMonitoredItem(CommonConstants.HvType hvType) throws MonitoringServiceException {
		try {
			IntegrationHolder<MonitoringServiceIntegration> integrations = integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class);
			return hvType != null && integrations.exists(hvType) && integrations.get(hvType).isExistedMonitoredItem();
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	public List<String> getMonitoredContainerVids(CommonConstants.HvType hvType) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoredContainerVids();
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Not wrapped in try, so alerter failures propagate unchecked to the caller. Alarms are
	 * matched by the item id and rParam before the new EventError277 is raised.
	 */
	public void resetAndGenerateEventError277(ItemMonitorable itemMonitorable, long rParam) {
		//Remove old event
		alerter.removeAlarmsByLRParam(itemMonitorable.getId(), rParam);
		//Generate new event
		alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError277(itemMonitorable, rParam));
	}
	
	/**
	 * Same sequence as EventError277, with the reason carried into the new event.
	 */
	public void resetAndGenerateEventError278(ItemMonitorable itemMonitorable, long rParam, String reason) {
		//Remove old event
		alerter.removeAlarmsByLRParam(itemMonitorable.getId(), rParam);
		//Generate new event
		alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError278(itemMonitorable, rParam, reason));
	}
	
	/**
	 * Clears every alarm of the EventError335 class regardless of item, then raises one carrying
	 * the given typeName.
	 */
	public void resetAndGenerateEventError335(EventError335.NAME_TYPE typeName) {
		//Remove old event
		alerter.removeAlarmsWithName(EventError335.class);
		//Generate new event
		alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError335(typeName));
	}

	public boolean isMonitoringItem(String vid, CommonConstants.HvType hvType) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).isMonitoringItem(vid);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Used by getLineChartData to decide notEnoughData; failures are wrapped without alerting.
	 */
	private int getMonitoringCollectedDataCount(String vid, HvType hvType, DateTime fromDate, DateTime toDate, DATA_POINT_TYPE dataPointType, COUNTER_TYPE counterType) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringCollectedDataCount(vid, fromDate, toDate, dataPointType, counterType);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).getFirstDateTimeCollectedData(request);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Supplies the single data point read by getRadialBarChartData; the integration may return
	 * null, which the caller turns into a null response.
	 */
	private MonitoringCollectedDataDto getCollectedMonitoringRadialBarChartDto(String vid, HvType hvType, DATA_POINT_TYPE dataPointType, COUNTER_TYPE counterType) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getCollectedMonitoringRadialBarChartDto(vid, dataPointType, counterType);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	public MonitoringSummaryDto getMonitoringSummary(CommonConstants.HvType hvType) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringSummary();
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Only the item type from the request reaches the integration; the hvType serves solely to
	 * pick it.
	 */
	public MonitoringDonutChartResponse getInfraDonutChartData(CollectDonutChartDataRequest request) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).getInfraDonutChartData(request.getItemType());
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	public HorizontalBarChartResponse getInfraHorizontalBarChartData(CollectHorizontalBarChartDataRequest request) throws MonitoringServiceException {
		try {
			return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).getInfraHorizontalBarChartData(request.getItemType());
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Finds MonitoringMetricSummary rows by attribute pairs (type PHYSICAL_CPU and
	 * discoveryItemVid = diVid) and removes and flushes the whole list in one call.
	 */
	public void removeHostCpuUsageSummary(String diVid) throws MonitoringServiceException {
		try {
			List<MonitoringMetricSummary> metricSummaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU, "discoveryItemVid", diVid);
			gr.removeAndFlush(metricSummaries);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Same query and delete as the CPU variant, for PHYSICAL_MEMORY rows.
	 */
	public void removeHostMemoryUsageSummary(String diVid) throws MonitoringServiceException {
		try {
			List<MonitoringMetricSummary> metricSummaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY, "discoveryItemVid", diVid);
			gr.removeAndFlush(metricSummaries);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Same query and delete, for HOST_USAGE rows.
	 */
	public void removeHostUsageSummary(String diVid) throws MonitoringServiceException {
		try {
			List<MonitoringMetricSummary> metricSummaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE, "discoveryItemVid", diVid);
			gr.removeAndFlush(metricSummaries);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Runs the CPU, memory and host usage removals in that order. An exception in one skips the
	 * later ones and is wrapped a second time here.
	 */
	public void removeHostSummary(String diVid) throws MonitoringServiceException {
		try {
			removeHostCpuUsageSummary(diVid);
			removeHostMemoryUsageSummary(diVid);
			removeHostUsageSummary(diVid);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Deletes the VM_USAGE summary rows of the given discovery item vid.
	 */
	public void removeVmSummary(String diVid) throws MonitoringServiceException {
		try {
			List<MonitoringMetricSummary> metricSummaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.VM_USAGE, "discoveryItemVid", diVid);
			gr.removeAndFlush(metricSummaries);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Deletes the DATASTORE_USAGE summary rows of the given discovery item vid.
	 */
	public void removeDatastoreUsageSummary(String diVid) throws MonitoringServiceException {
		try {
			List<MonitoringMetricSummary> metricSummaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE, "discoveryItemVid", diVid);
			gr.removeAndFlush(metricSummaries);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Deletes the DATASTORE_CAPACITY summary rows of the given discovery item vid.
	 */
	public void removeDatastoreCapacitySummary(String diVid) throws MonitoringServiceException {
		try {
			List<MonitoringMetricSummary> metricSummaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY, "discoveryItemVid", diVid);
			gr.removeAndFlush(metricSummaries);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Capacity rows go first, then usage rows. A failure in the first stops the second.
	 */
	public void removeDataStoreSummary(String diVid) throws MonitoringServiceException {
		try {
			removeDatastoreCapacitySummary(diVid);
			removeDatastoreUsageSummary(diVid);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}

	/**
	 * Matches on discoveryItemVid alone, so summary rows of every report type for that vid are
	 * removed, not only host, VM or datastore ones.
	 */
	public void removeMetricSummary(String diVid) throws MonitoringServiceException {
		try {
			List<MonitoringMetricSummary> metricSummaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "discoveryItemVid", diVid);
			gr.removeAndFlush(metricSummaries);
		} catch (Throwable t) {
			throw new MonitoringServiceException(t);
		}
	}
}
