package com.company.product.services.datasecurity.monitoring.core.integration;

import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringSummaryDto;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.datasecurity.monitoring.core.call.CollectValidDatesRequest;
import com.company.product.services.datasecurity.monitoring.core.call.FirstTimeDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.GetMonitoringResponse;
import com.company.product.services.datasecurity.monitoring.core.call.HorizontalBarChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringDonutChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.SaveMonitoringRequest;
import com.company.product.services.datasecurity.monitoring.core.model.MonitoringCollectedDataDto;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Every operation declares the checked MonitoringServiceIntegrationException, so callers must
 * catch or rethrow it.
 */
public interface MonitoringServiceIntegration {

    /**
     * Start Monitoring Service
     *
     */
    void startMonitoring() throws MonitoringServiceIntegrationException;

    /**
     * Save Monitoring Data
     *
     * @param request
     */
    void save(SaveMonitoringRequest request) throws MonitoringServiceIntegrationException;

    /**
     * Clean up collected monitoring data
     */
    void cleanupData() throws MonitoringServiceIntegrationException;

    /**
     * Get line chart report dto
     *
     * @param vid
     * @param start
     * @param end
     * @param dataPointType
     * @param counterType
     * @return MonitoringLineChartResponse
     */
    MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime start, DateTime end,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceIntegrationException;

    /**
     * Get line chart report dto
     *
     * @param vid
     * @param start
     * @param end
     * @param dataPointType
     * @param counterType
     * @param maxPoints
     */
    MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime start, DateTime end,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType,
            int maxPoints) throws MonitoringServiceIntegrationException;

    /**
     * Takes a request object instead of the separate vid, range and type arguments used by the
     * chart queries.
     */
    List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceIntegrationException;

    /**
     * Count collected monitoring data
     *
     * @param vid
     * @param start
     * @param end
     * @param dataPointType
     *            DATA_POINT_TYPE
     * @param counterType
     *            COUNTER_TYPE
     * @return count of collected data
     */
    int getMonitoringCollectedDataCount(String vid, DateTime start, DateTime end,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException;

    /**
     * Get collected radial bar chart report dto
     *
     * @param uuidEntity
     * @param dataPointType
     *            DATA_POINT_TYPE
     * @param counterType
     *            COUNTER_TYPE
     */
    MonitoringCollectedDataDto getCollectedMonitoringRadialBarChartDto(String uuidEntity,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException;

    /**
     * Returns numeric Long ids, unlike the vid-returning lookups below.
     */
    List<Long> getMonitoredExsHostIds() throws MonitoringServiceIntegrationException;

    /**
     * Takes a version uuid string and returns the monitored objects as MonitoringObject models.
     */
    List<MonitoringObject> getMonitoredObjects(String vmwareExsVersionUuid) throws MonitoringServiceIntegrationException;

    /**
     * Returns the monitoring state wrapped in a response object rather than a plain list.
     */
    GetMonitoringResponse getMonitoringDto() throws MonitoringServiceIntegrationException;

    /**
     * Returns the count as an int.
     */
    int getMonitoringItemCount() throws MonitoringServiceIntegrationException;

    /**
     * Check whether there is any monitored item
     */
    boolean isExistedMonitoredItem() throws MonitoringServiceIntegrationException;

    /**
     * Get the monitored item the given discovery item depends on
     */
    Identifiable getFakeDependentMonitoringByDi(DiscoveryItem ditem) throws MonitoringServiceIntegrationException;

    /**
     * Get vids of monitored containers
     */
    List<String> getMonitoredContainerVids() throws MonitoringServiceIntegrationException;

    /**
     * Get vids of monitored objects
     */
    List<String> getMonitoredObjectVids() throws MonitoringServiceIntegrationException;

    /**
     * Check is vid monitoring item
     */
    boolean isMonitoringItem(String vid) throws MonitoringServiceIntegrationException;

    /**
     * Returns a single DateTime for the request. A request matching no data may yield null, so
     * callers should check.
     */
    DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceIntegrationException;

    /**
     * Takes no filter, so it removes every monitored item at once.
     */
    void deleteAllMonitoredItems() throws MonitoringServiceIntegrationException;

    /**
     * Returns the summary as the API-level MonitoringSummaryDto.
     */
    MonitoringSummaryDto getMonitoringSummary() throws MonitoringServiceIntegrationException;

    /**
     * The limit is a boxed Integer, so null can be passed. Its meaning is left to the
     * implementation.
     */
    MonitoringDonutChartResponse getInfraDonutChartData(Integer limit) throws MonitoringServiceIntegrationException;

    /**
     * Same limit rule as the donut chart query.
     */
    HorizontalBarChartResponse getInfraHorizontalBarChartData(Integer limit) throws MonitoringServiceIntegrationException;
}
