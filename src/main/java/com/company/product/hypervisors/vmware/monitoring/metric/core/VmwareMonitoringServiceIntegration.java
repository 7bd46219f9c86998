package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringContainerDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringObjectDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataCollectOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataSaveOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.datasecurity.monitoring.core.call.CollectValidDatesRequest;
import com.company.product.services.datasecurity.monitoring.core.call.FirstTimeDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.GetMonitoringResponse;
import com.company.product.services.datasecurity.monitoring.core.call.HorizontalBarChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringDonutChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.SaveMonitoringRequest;
import com.company.product.services.datasecurity.monitoring.core.integration.MonitoringServiceIntegration;
import com.company.product.services.datasecurity.monitoring.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.datasecurity.monitoring.core.model.MonitoringCollectedDataDto;
import com.company.product.services.datasecurity.monitoring.core.operation.MonitoringOperationManageService;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The monitoring of VMware items (hosts, datastores and VMs chosen under containers): what is
 * monitored, and the charts of the data collected for it.
 */
@Service
public class VmwareMonitoringServiceIntegration implements MonitoringServiceIntegration {

    /**
     * The number of chart points a line chart is thinned to when no other maximum is asked for.
     */
    private static final int DEFAULT_MAX_POINTS = 500;

    /**
     * A chart needs at least this many points to show a line.
     */
    private static final int MIN_CHART_POINTS = 2;

    @Autowired
    private GenericResolver gr;

    @Autowired
    protected SessionFactory sessionFactory;

    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    @Autowired
    private VmwareMonitoringDataSaveOperation vmwareMonitoringDataSaveOperation;

    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    @Autowired
    private MonitoringOperationManageService monitoringOperationManageService;

    @Autowired
    private VmwareMonitoringDataCollectOperation vmwareMonitoringDataCollectOperation;

    /**
     * Brings the monitored flags in line with the inventory (an item that is gone or inaccessible
     * is not monitored until it is back), then starts the collection of each vCenter or ESXi host
     * that has monitored items.
     */
    @Override
    @Transactional
    public void startMonitoring() throws MonitoringServiceIntegrationException {
        try {
            for (MonitoringContainer container : gr.getAll(MonitoringContainer.class)) {
                boolean available = isAvailable(container.getSourceVid());
                if (!Boolean.valueOf(available).equals(container.getMonitored())) {
                    container.setMonitored(available);
                    gr.save(container);
                }
            }
            for (MonitoringObject object : gr.getAll(MonitoringObject.class)) {
                boolean available = isAvailable(object.getSourceVid());
                if (!Boolean.valueOf(available).equals(object.getMonitored())) {
                    object.setMonitored(available);
                    gr.save(object);
                }
            }
            vmwareMonitoringService.resetMonitoringSummary();
            startCollections();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Starts the collection of each discovery item with monitored items; one already running goes on.
     */
    private void startCollections() throws Exception {
        Set<Long> ids = new LinkedHashSet<>();
        for (MonitoringContainer container : gr.getMultipleByAttribute(MonitoringContainer.class, null, "monitored", true)) {
            ids.add(container.getDiscoveryItemId());
        }
        for (MonitoringObject object : gr.getMultipleByAttribute(MonitoringObject.class, null, "monitored", true)) {
            ids.add(object.getDiscoveryItemId());
        }
        ids.remove(null);
        for (Long id : ids) {
            VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, id);
            if (di != null) {
                monitoringOperationManageService.start(di, vmwareMonitoringDataCollectOperation);
            }
        }
    }

    private boolean isAvailable(String vid) {
        Object item = InventoryUtils.get(gr, vid);
        return item != null && (!(item instanceof Hierarchical) || ((Hierarchical) item).isAccessible());
    }

    @Override
    public void save(SaveMonitoringRequest request) throws MonitoringServiceIntegrationException {
        try {
            vmwareMonitoringDataSaveOperation.run(request);
            startCollections();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Removes the data collected for items that are no longer monitored.
     */
    @Override
    @Transactional
    public void cleanupData() throws MonitoringServiceIntegrationException {
        try {
            Set<String> monitored = new LinkedHashSet<>(getMonitoredContainerVids());
            monitored.addAll(getMonitoredObjectVids());
            if (monitored.isEmpty()) {
                sessionFactory.getCurrentSession().createQuery("DELETE FROM MonitoringCollectedData").executeUpdate();
            } else {
                sessionFactory.getCurrentSession()
                        .createQuery("DELETE FROM MonitoringCollectedData d WHERE d.sourceVid NOT IN (:vids)")
                        .setParameterList("vids", monitored)
                        .executeUpdate();
            }
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime start, DateTime end,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException {
        return getMonitoringLineChartDto(vid, start, end, dataPointType, counterType, DEFAULT_MAX_POINTS);
    }

    /**
     * The points of the counter between the dates, thinned evenly to at most maxPoints.
     */
    @Override
    @Transactional(readOnly = true)
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime start, DateTime end,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType, int maxPoints)
            throws MonitoringServiceIntegrationException {
        try {
            List<MonitoringCollectedDataDto> points = new ArrayList<>();
            for (MonitoringCollectedDataDto point : collected(vid, dataPointType, counterType, end)) {
                if (start == null || !point.getCollectedDate().isBefore(start)) {
                    points.add(point);
                }
            }
            int step = maxPoints <= 0 || points.size() <= maxPoints ? 1 : (int) Math.ceil((double) points.size() / maxPoints);
            List<Double> values = new ArrayList<>();
            List<Long> value1s = new ArrayList<>();
            List<DateTime> dates = new ArrayList<>();
            for (int i = 0; i < points.size(); i += step) {
                MonitoringCollectedDataDto point = points.get(i);
                values.add(point.getValue());
                value1s.add(point.getValue1());
                dates.add(point.getCollectedDate());
            }
            return new MonitoringLineChartResponse()
                    .setValues(values)
                    .setValue1s(value1s)
                    .setDateTimes(dates)
                    .setNotEnoughData(points.size() < MIN_CHART_POINTS);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The points of the counter, aggregated or not, up to the date (now when none), oldest first.
     */
    private List<MonitoringCollectedDataDto> collected(String vid, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType, DateTime end) {
        DateTime to = end == null ? DateTime.now() : end;
        List<MonitoringCollectedDataDto> points = new ArrayList<>(
                monitoringCollectedDataDao.getListCollectedData(vid, dataPointType, counterType, false, to));
        points.addAll(monitoringCollectedDataDao.getListCollectedData(vid, dataPointType, counterType, true, to));
        points.sort((a, b) -> a.getCollectedDate().compareTo(b.getCollectedDate()));
        return points;
    }

    /**
     * The days on which data of the counter was collected for the item, within the request's range.
     */
    @Override
    @Transactional(readOnly = true)
    public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceIntegrationException {
        try {
            MonitoringCollectedData.COUNTER_TYPE counterType = request.getCounterType() == null ? null
                    : MonitoringCollectedData.COUNTER_TYPE.valueOf(request.getCounterType().name());
            List<DateTime> dates = sessionFactory.getCurrentSession()
                    .createQuery("SELECT d.collectedDate FROM MonitoringCollectedData d WHERE d.sourceVid = :vid"
                            + " AND (:counterType IS NULL OR d.counterType = :counterType)"
                            + " AND d.collectedDate >= :fromDate AND d.collectedDate <= :toDate ORDER BY d.collectedDate", DateTime.class)
                    .setParameter("vid", request.getVid())
                    .setParameter("counterType", counterType)
                    .setParameter("fromDate", new DateTime(request.getFromDate() == null ? 0L : request.getFromDate()))
                    .setParameter("toDate", request.getToDate() == null ? DateTime.now() : new DateTime(request.getToDate()))
                    .setReadOnly(true).list();
            Set<DateTime> days = new LinkedHashSet<>();
            for (DateTime date : dates) {
                days.add(date.withTimeAtStartOfDay());
            }
            return new ArrayList<>(days);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public int getMonitoringCollectedDataCount(String vid, DateTime start, DateTime end,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException {
        try {
            Long count = sessionFactory.getCurrentSession()
                    .createQuery("SELECT COUNT(d) FROM MonitoringCollectedData d WHERE d.sourceVid = :vid"
                            + " AND d.dataPointType = :dataPointType AND d.counterType = :counterType"
                            + " AND d.collectedDate >= :start AND d.collectedDate <= :end", Long.class)
                    .setParameter("vid", vid)
                    .setParameter("dataPointType", dataPointType)
                    .setParameter("counterType", counterType)
                    .setParameter("start", start == null ? new DateTime(0L) : start)
                    .setParameter("end", end == null ? DateTime.now() : end)
                    .uniqueResult();
            return count == null ? 0 : count.intValue();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The latest point of the counter for the item; null when none was collected.
     */
    @Override
    @Transactional(readOnly = true)
    public MonitoringCollectedDataDto getCollectedMonitoringRadialBarChartDto(String uuidEntity,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException {
        try {
            List<MonitoringCollectedDataDto> points = collected(uuidEntity, dataPointType, counterType, null);
            return points.isEmpty() ? null : points.get(points.size() - 1).setAvailable(isAvailable(uuidEntity));
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getMonitoredExsHostIds() throws MonitoringServiceIntegrationException {
        try {
            Set<Long> ids = new LinkedHashSet<>();
            String esxType = VmwareConstants.TYPE.VMWARE_ESX.name();
            for (MonitoringContainer container : gr.getMultipleByAttribute(MonitoringContainer.class, null,
                    "sourceType", esxType, "monitored", true)) {
                ids.add(container.getSourceId());
            }
            for (MonitoringObject object : gr.getMultipleByAttribute(MonitoringObject.class, null,
                    "sourceType", esxType, "monitored", true)) {
                ids.add(object.getSourceId());
            }
            return new ArrayList<>(ids);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The monitored objects chosen under the container of the vid.
     */
    @Override
    @Transactional(readOnly = true)
    public List<MonitoringObject> getMonitoredObjects(String containerVid) throws MonitoringServiceIntegrationException {
        try {
            return sessionFactory.getCurrentSession()
                    .createQuery("SELECT o FROM MonitoringObject o JOIN o.sourceParent p WHERE p.sourceVid = :vid"
                            + " AND o.monitored = true ORDER BY o.position", MonitoringObject.class)
                    .setParameter("vid", containerVid)
                    .list();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public GetMonitoringResponse getMonitoringDto() throws MonitoringServiceIntegrationException {
        try {
            List<MonitoringContainerDto> containers = new ArrayList<>();
            for (MonitoringContainer container : sessionFactory.getCurrentSession()
                    .createQuery("SELECT c FROM MonitoringContainer c ORDER BY c.position", MonitoringContainer.class).list()) {
                MonitoringContainerDto dto = new MonitoringContainerDto();
                dto.setSourceVid(container.getSourceVid());
                dto.setPosition(container.getPosition());
                dto.setExcludeChildren(container.getExcludeChildren());
                containers.add(dto);
            }
            List<MonitoringObjectDto> objects = new ArrayList<>();
            for (Object row : sessionFactory.getCurrentSession()
                    .createQuery("SELECT o.sourceVid, p.sourceVid, o.position FROM MonitoringObject o LEFT JOIN o.sourceParent p"
                            + " WHERE o.policyRuleGroup IS NULL ORDER BY o.position").list()) {
                Object[] columns = (Object[]) row;
                MonitoringObjectDto dto = new MonitoringObjectDto();
                dto.setSourceVid((String) columns[0]);
                dto.setParentContainerSourceVid((String) columns[1]);
                dto.setPosition((Integer) columns[2]);
                objects.add(dto);
            }
            List<String> excluded = new ArrayList<>();
            for (MonitoringExcludedVid excludedVid : gr.getAll(MonitoringExcludedVid.class)) {
                excluded.add(excludedVid.getExcludedVid());
            }
            return new GetMonitoringResponse()
                    .setContainers(containers.toArray(new MonitoringContainerDto[0]))
                    .setObjects(objects.toArray(new MonitoringObjectDto[0]))
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setExcludedVid(excluded.toArray(new String[0]));
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public int getMonitoringItemCount() throws MonitoringServiceIntegrationException {
        try {
            return gr.getInstanceCount(MonitoringObject.class, null, "monitored", true);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public boolean isExistedMonitoredItem() throws MonitoringServiceIntegrationException {
        return getMonitoringItemCount() > 0;
    }

    /**
     * The first monitored item of the discovery item, which keeps the item from being removed;
     * null when none of its items is monitored.
     */
    @Override
    @Transactional(readOnly = true)
    public Identifiable getFakeDependentMonitoringByDi(DiscoveryItem ditem) throws MonitoringServiceIntegrationException {
        try {
            for (MonitoringContainer container : gr.getMultipleByAttribute(MonitoringContainer.class, null,
                    "discoveryItemId", ditem.getId(), "monitored", true)) {
                Identifiable item = InventoryUtils.get(gr, container.getSourceVid());
                if (item != null) {
                    return item;
                }
            }
            for (MonitoringObject object : gr.getMultipleByAttribute(MonitoringObject.class, null,
                    "discoveryItemId", ditem.getId(), "monitored", true)) {
                Identifiable item = InventoryUtils.get(gr, object.getSourceVid());
                if (item != null) {
                    return item;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getMonitoredContainerVids() throws MonitoringServiceIntegrationException {
        try {
            List<String> vids = new ArrayList<>();
            for (MonitoringContainer container : gr.getMultipleByAttribute(MonitoringContainer.class, null, "monitored", true)) {
                vids.add(container.getSourceVid());
            }
            return vids;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getMonitoredObjectVids() throws MonitoringServiceIntegrationException {
        try {
            List<String> vids = new ArrayList<>();
            for (MonitoringObject object : gr.getMultipleByAttribute(MonitoringObject.class, null, "monitored", true)) {
                vids.add(object.getSourceVid());
            }
            return vids;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isMonitoringItem(String vid) throws MonitoringServiceIntegrationException {
        try {
            return gr.getInstanceCount(MonitoringObject.class, null, "sourceVid", vid) > 0
                    || gr.getInstanceCount(MonitoringContainer.class, null, "sourceVid", vid) > 0;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * When data of the counter was first collected for the item; null when none was.
     */
    @Override
    @Transactional(readOnly = true)
    public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceIntegrationException {
        try {
            return sessionFactory.getCurrentSession()
                    .createQuery("SELECT MIN(d.collectedDate) FROM MonitoringCollectedData d WHERE d.sourceVid = :vid"
                            + " AND d.counterType = :counterType", DateTime.class)
                    .setParameter("vid", request.getVid())
                    .setParameter("counterType", request.getCounterType())
                    .uniqueResult();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Stops all monitoring: the chosen items, the exclusions, the collected data and the summaries.
     */
    @Override
    @Transactional
    public void deleteAllMonitoredItems() throws MonitoringServiceIntegrationException {
        try {
            gr.removeByAttribute(MonitoringObject.class, null);
            gr.removeByAttribute(MonitoringContainer.class, null);
            gr.removeByAttribute(MonitoringExcludedVid.class, null);
            gr.removeByAttribute(MonitoringMetricSummary.class, null);
            sessionFactory.getCurrentSession().createQuery("DELETE FROM MonitoringCollectedData").executeUpdate();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringSummaryDto getMonitoringSummary() throws MonitoringServiceIntegrationException {
        return new MonitoringSummaryDto();
    }

    /**
     * The monitored items by kind: hosts, VMs and datastores.
     */
    @Override
    @Transactional(readOnly = true)
    public MonitoringDonutChartResponse getInfraDonutChartData(Integer limit) throws MonitoringServiceIntegrationException {
        try {
            return new MonitoringDonutChartResponse()
                    .setValue(countMonitored(VmwareConstants.TYPE.VMWARE_ESX, limit))
                    .setValue1(countMonitored(VmwareConstants.TYPE.VM, limit))
                    .setValue2(countMonitored(VmwareConstants.TYPE.VMWARE_DATASTORE, limit));
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The monitored items that are accessible and those that are not.
     */
    @Override
    @Transactional(readOnly = true)
    public HorizontalBarChartResponse getInfraHorizontalBarChartData(Integer limit) throws MonitoringServiceIntegrationException {
        try {
            long accessible = 0;
            long inaccessible = 0;
            for (String vid : getMonitoredObjectVids()) {
                if (limit != null && accessible + inaccessible >= limit) {
                    break;
                }
                if (isAvailable(vid)) {
                    accessible++;
                } else {
                    inaccessible++;
                }
            }
            return new HorizontalBarChartResponse().setValue(accessible).setValue1(inaccessible);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    private long countMonitored(VmwareConstants.TYPE type, Integer limit) {
        long count = gr.getInstanceCount(MonitoringObject.class, null, "sourceType", type.name(), "monitored", true)
                + gr.getInstanceCount(MonitoringContainer.class, null, "sourceType", type.name(), "monitored", true);
        return limit == null ? count : Math.min(count, limit);
    }
}
