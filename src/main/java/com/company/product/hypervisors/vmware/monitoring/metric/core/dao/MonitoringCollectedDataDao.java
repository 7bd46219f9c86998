package com.company.product.hypervisors.vmware.monitoring.metric.core.dao;

import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.services.datasecurity.monitoring.core.model.MonitoringCollectedDataDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries on collected monitoring data. All queries run in the session bound to the current
 * thread, so callers must already have a transaction open.
 */
@Repository
public class MonitoringCollectedDataDao {
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The points of an item's counter of one span, with the aggregated flag given, collected up to
     * the date given (included), oldest first.
     */
    public List<MonitoringCollectedDataDto> getListCollectedData(String sourceVid, DATA_POINT_TYPE dataPointType,
            COUNTER_TYPE counterType, boolean aggregated, DateTime toDate) {
        List<?> rows = sessionFactory.getCurrentSession()
                .createQuery("SELECT d.id, d.aggregateCounter, d.collectedDate, d.aggregated, d.value, d.value1"
                        + " FROM MonitoringCollectedData d WHERE d.sourceVid = :sourceVid AND d.dataPointType = :dataPointType"
                        + " AND d.counterType = :counterType AND d.aggregated = :aggregated AND d.collectedDate <= :toDate"
                        + " ORDER BY d.collectedDate ASC")
                .setParameter("sourceVid", sourceVid)
                .setParameter("dataPointType", dataPointType)
                .setParameter("counterType", counterType)
                .setParameter("aggregated", aggregated)
                .setParameter("toDate", toDate)
                .list();
        List<MonitoringCollectedDataDto> result = new ArrayList<>(rows.size());
        for (Object row : rows) {
            Object[] columns = (Object[]) row;
            result.add(new MonitoringCollectedDataDto()
                    .setId((Long) columns[0])
                    .setAggregateCounter((Integer) columns[1])
                    .setCollectedDate((DateTime) columns[2])
                    .setAggregated((Boolean) columns[3])
                    .setValue((Double) columns[4])
                    .setValue1((Long) columns[5]));
        }
        return result;
    }

    /**
     * Sets the aggregated flag of the points with the ids given.
     */
    public void updateAggregatedDataState(Long[] ids, boolean aggregated) {
        if (ids.length == 0) {
            return;
        }
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE MonitoringCollectedData d SET d.aggregated = :aggregated WHERE d.id IN (:ids)")
                .setParameter("aggregated", aggregated)
                .setParameterList("ids", Arrays.asList(ids))
                .executeUpdate();
    }
}
