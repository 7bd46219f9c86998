/*
 * Rolls VMware monitoring samples up into coarser data points in two passes driven by
 * aggregateData. In the first pass, each incoming row whose aggregate counter equals DAY - 1
 * causes its ONE_HOUR rows to be loaded, grouped into 10-minute windows and averaged into new
 * ONE_DAY rows. The saved day rows then go through the same process, where counter WEEK - 1 loads
 * ONE_DAY rows that are averaged into hour-long ONE_WEEK windows. Rows that were read are flagged
 * as aggregated through the DAO, and new rows are persisted through GenericResolver. The day pass
 * must run first, because its output is the only input the week pass receives.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.datasecurity.monitoring.core.model.MonitoringCollectedDataDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareMonitoringDataAggregateService {

    public final static int HOUR  = 3;
    /**
     * An hour-level row whose aggregate counter is DAY - 1 (9) triggers day aggregation for its
     * source and counter type.
     */
    public final static int DAY   = 10;
    /**
     * A day-level row whose aggregate counter is WEEK - 1 (5) triggers week aggregation.
     */
    public final static int WEEK  = 6;

    /**
     * Writes the l7info progress messages, each prefixed with the discovery item being processed.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Persists the newly built aggregate rows; the day pass uses the list returned by save as its
     * result.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Loads source rows per source, counter type and date, and flags them once they have been
     * consumed.
     */
    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    /**
     * A null or empty input only logs a nodata message. The elapsed time in the finished message
     * covers both passes.
     */
    public void aggregateData(VmwareDiscoveryItem discoveryItem, List<MonitoringCollectedData> collectedData) {
        if(CollectionUtils.isNullOrEmpty(collectedData)) {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "monitoring.service.data.aggregate.nodata");
            return;
        }

        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "monitoring.service.data.aggregate.start");

        // DAY //
        List<MonitoringCollectedData> aggregatedList = aggregateDayData(discoveryItem, collectedData);

        // WEEK //
        aggregateWeekData(discoveryItem, aggregatedList);

        alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "monitoring.service.data.aggregate.finished",
                DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis());
    }

    /**
     * Each input row acts only as a trigger; the averaged values come from the ONE_HOUR rows the
     * DAO returns for that row's source, counter type and collected date. The window logic assumes
     * those rows arrive in ascending collected-date order.
     */
    private List<MonitoringCollectedData> aggregateDayData(VmwareDiscoveryItem di,
                                                           List<MonitoringCollectedData> monitoredItems) {
        if(CollectionUtils.isNullOrEmpty(monitoredItems)) {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.aggregate.day.nodata");
            return Collections.emptyList();
        }

        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.aggregate.day.start", monitoredItems.size());

        List<MonitoringCollectedData> aggregatedData = new ArrayList<>(1);
        for (MonitoringCollectedData monitoringCollectedData : monitoredItems) {
            // Start aggregate Day
            if(!monitoringCollectedData.getAggregateCounter().equals(DAY - 1)) continue;

            List<MonitoringCollectedDataDto> oneHourItems = monitoringCollectedDataDao
                    .getListCollectedData(monitoringCollectedData.getSourceVid(), DATA_POINT_TYPE.ONE_HOUR,
                                          monitoringCollectedData.getCounterType(), false,
                                          monitoringCollectedData.getCollectedDate());

            // Only the disk and memory usage averages carry a second value (value1), which is
            // averaged alongside value; for other counters value1 stays null.
            boolean haveExtraValue = COUNTER_TYPE.DISK_USAGE_AVERAGE.equals(monitoringCollectedData.getCounterType()) ||
                                     COUNTER_TYPE.MEMORY_USAGE_AVERAGE.equals(monitoringCollectedData.getCounterType());

            Double totalMetricValue = 0.0;
            Long totalExtraValue = haveExtraValue? 0L: null;

            int size = 0;
            DateTime collectedDate = null;
            boolean newStep = true;
            // An empty fetch adds no row but still reaches the update below with an empty id
            // array.
            for (int i = 0; i < oneHourItems.size(); i++) {
                MonitoringCollectedDataDto oneHourItem = oneHourItems.get(i);
                if (newStep) {
                    // Opening a window: its start is the item's date pulled back by its aggregate
                    // counter in minutes, so an item at 10:07 with counter 7 starts the window at
                    // 10:00.
                    collectedDate = oneHourItem.getCollectedDate()
                                               .plusMinutes(-oneHourItem.getAggregateCounter());
                    totalMetricValue = oneHourItem.getValue();
                    size =  1;
                    if (haveExtraValue)
                        totalExtraValue = oneHourItem.getValue1();
                    newStep = false;
                }
                else {
                    totalMetricValue += oneHourItem.getValue();
                    size++;
                    if(haveExtraValue)
                        totalExtraValue += oneHourItem.getValue1();
                }
                {
                    MonitoringCollectedDataDto nextDto = null;
                    if(i + 1 < oneHourItems.size())
                        nextDto = oneHourItems.get(i + 1);
                    long differ = 0;
                    if(nextDto != null) {
                        // Gives the distance from the window start to the next item plus one
                        // minute, truncated to whole seconds. For example, with a start of 10:00,
                        // a next item at 10:09 gives 600000, which does not exceed the limit, so
                        // it joins the window; a next item at 10:10 gives 660000 and closes it.
                        differ = Math.round((nextDto.getCollectedDate().getMillis() - collectedDate.getMillis() + 1000 * 60) / 1000) * 1000;
                    }

                    // A window also closes at the last item, so every fetched row is added to
                    // exactly one window.
                    if(differ > 1000 * 60 * 10 || i == (oneHourItems.size() - 1)) {
                        // The value is averaged and rounded to two decimals: a total of 25.0 over
                        // 3 items gives round(833.33) = 833, which becomes 8.33. value1 is
                        // averaged and rounded to a whole number.
                        MonitoringCollectedData newCollectedData = convertToMonitoringCollectedDataForDay(
                                monitoringCollectedData.getSourceVid(), collectedDate,
                                monitoringCollectedData.getCounterType(), Math.round(totalMetricValue * 100 / size) / 100.0,
                                haveExtraValue? Math.round(totalExtraValue / (double)size): null);
                        aggregatedData.add(newCollectedData);
                        newStep = true;
                    }
                }
            }

            // All rows fetched for this trigger are flagged as aggregated after their windows are
            // built.
            Long[] ids = oneHourItems.stream().map(MonitoringCollectedDataDto::getId).toArray(Long[]::new);
            monitoringCollectedDataDao.updateAggregatedDataState(ids, true);
        }
        // This finished message is logged before saving, so its elapsed time excludes the save.
        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.aggregate.day.finished",
                aggregatedData.size(), DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis());

        if(!aggregatedData.isEmpty()) {
            // The saved instances replace the built ones, so the week pass receives what save
            // returned.
            aggregatedData = gr.save(aggregatedData);
        }
        return aggregatedData;
    }

    /**
     * Builds an un-aggregated ONE_DAY row whose created time is the current time.
     */
    private MonitoringCollectedData convertToMonitoringCollectedDataForDay(String sourceVid, DateTime collectedDate,
              COUNTER_TYPE counterType, Double value, Long value1) {
        // Records the row's 10-minute slot within the hour, from 0 to 5: a window starting at
        // minute 47 gets (47 / 10) % 6 = 4. Week aggregation is triggered by slot WEEK - 1, which
        // means day windows starting at minutes 50 to 59.
        int aggregateCounter = (collectedDate.getMinuteOfHour() / 10) % 6;
        return new MonitoringCollectedData()
                .setValue(value)
                .setSourceVid(sourceVid)
                .setCollectedDate(collectedDate)
                .setDataPointType(DATA_POINT_TYPE.ONE_DAY)
                .setCounterType(counterType)
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setAggregateCounter(aggregateCounter)
                .setAggregated(false)
                .setValue1(value1);
    }

    /**
     * Uses the same windowing as the day pass, one level up: the triggers are the saved day rows,
     * the loaded rows are ONE_DAY, and windows span up to one hour.
     */
    private List<MonitoringCollectedData> aggregateWeekData(VmwareDiscoveryItem di,
                                                       List<MonitoringCollectedData> monitoredItems) {
        // This happens whenever the day pass built no rows, either because no input row had
        // counter DAY - 1 or because every fetch came back empty.
        if(CollectionUtils.isNullOrEmpty(monitoredItems)) {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.aggregate.week.nodata");
            return Collections.emptyList();
        }

        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.aggregate.week.start", monitoredItems.size());

        List<MonitoringCollectedData> aggregatedData = new ArrayList<>(1);
        for (MonitoringCollectedData monitoringCollectedData : monitoredItems) {
            // Start aggregate one week
            if(!monitoringCollectedData.getAggregateCounter().equals(WEEK - 1)) continue;

            List<MonitoringCollectedDataDto> oneDayItems = monitoringCollectedDataDao
                    .getListCollectedData(monitoringCollectedData.getSourceVid(), DATA_POINT_TYPE.ONE_DAY,
                            monitoringCollectedData.getCounterType(), false,
                            monitoringCollectedData.getCollectedDate());

            boolean haveExtraValue = COUNTER_TYPE.DISK_USAGE_AVERAGE.equals(monitoringCollectedData.getCounterType()) ||
                                     COUNTER_TYPE.MEMORY_USAGE_AVERAGE.equals(monitoringCollectedData.getCounterType());

            Double totalMetricValue = 0.0;
            Long totalExtraValue = haveExtraValue? 0L: null;
            int size = 0;
            DateTime collectedDate = null;
            boolean newStep = true;
            for (int i = 0; i < oneDayItems.size(); i++) {
                MonitoringCollectedDataDto oneDayItem = oneDayItems.get(i);
                if (newStep) {
                    collectedDate = oneDayItem.getCollectedDate()
                            .plusMinutes(-oneDayItem.getAggregateCounter() * 10);
                    totalMetricValue = oneDayItem.getValue();
                    size = 1;
                    if (haveExtraValue)
                        totalExtraValue = oneDayItem.getValue1();
                    newStep = false;
                }
                else {
                    totalMetricValue += oneDayItem.getValue();
                    size++;
                    if(haveExtraValue)
                        totalExtraValue += oneDayItem.getValue1();
                }
                {
                    MonitoringCollectedDataDto nextDto = null;
                    if(i + 1 < oneDayItems.size())
                        nextDto = oneDayItems.get(i + 1);
                    long differ = 0;
                    if(nextDto != null) {
                       // Adds ten minutes and truncates to 10-second steps. For example, with a
                       // start of 10:00, a next row at 10:50 gives 3600000, which is not over the
                       // one-hour limit, so it joins; a next row at 11:00 gives 4200000 and closes
                       // the window.
                       differ = Math.round((nextDto.getCollectedDate().getMillis() - collectedDate.getMillis() + 10 * 1000 * 60) / (10 * 1000)) * (10 * 1000);
                    }

                    if(differ > 1000 * 60 * 60 || i == (oneDayItems.size() - 1)) {
                        // New week rows get no aggregate counter; averaging and rounding match the
                        // day pass.
                        MonitoringCollectedData newCollectedData = convertToMonitoringCollectedDataForWeek(
                                monitoringCollectedData.getSourceVid(), collectedDate,
                                monitoringCollectedData.getCounterType(), Math.round(totalMetricValue * 100 / size) / 100.0,
                                haveExtraValue? (Long) Math.round(totalExtraValue / (double)size): null);
                        aggregatedData.add(newCollectedData);
                        newStep = true;
                    }
                }
            }
            // As in the day pass, every fetched day row is flagged as aggregated.
            Long[] ids = oneDayItems.stream().map(MonitoringCollectedDataDto::getId).toArray(Long[]::new);
            monitoringCollectedDataDao.updateAggregatedDataState(ids, true);
        }
        if(!aggregatedData.isEmpty()) {
            // The result of save is not kept, so this method returns the instances built here;
            // aggregateData does not use the return value.
            gr.save(aggregatedData);
        }
        // Unlike the day pass, this message is written after saving, so its elapsed time includes
        // the save.
        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.aggregate.week.finished",
                aggregatedData.size(), DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis());
        return aggregatedData;
    }

    private MonitoringCollectedData convertToMonitoringCollectedDataForWeek(String sourceVid, DateTime collectedDate,
                                                           COUNTER_TYPE counterType, Double value, Long value1) {
        // Builds an un-aggregated ONE_WEEK row whose created time is the current time.
        return new MonitoringCollectedData()
                .setValue(value)
                .setSourceVid(sourceVid)
                .setCollectedDate(collectedDate)
                .setDataPointType(DATA_POINT_TYPE.ONE_WEEK)
                .setCounterType(counterType)
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setAggregated(false)
                .setValue1(value1);
    }
}
