/*
 * Counts VME discovery items that have unseen error alarms, using a native SQL query over the
 * events and discovery item tables in a read-only transaction. The session comes from the injected
 * factory, so the call relies on the transaction the annotation opens. Failures go to the
 * discovery alerter rather than to the caller.
 */
package com.company.product.hypervisors.vme.notification;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class VmeNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Fetching VME items with new alarms
     *
     * @return number of items where new alarms exist
     */
    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, vme_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");                     // has no jobId
            sqlQueryBuilder.append(" and e.rParam = :rParam");                  // belongs to VME
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");            // is not dismissed
            sqlQueryBuilder.append(" and e.type = :type");                      // is ALARM
            sqlQueryBuilder.append(" and e.severity = :severity");              // with ERROR severity
            // Only events added after the item was last viewed count; a never-viewed item uses 0,
            // so all of its matching events qualify.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            Query sqlQuery = sessionFactory
                    .getCurrentSession()
                    .createSQLQuery((sqlQueryBuilder.toString()));


            // Type and severity are bound as enum ordinals, so the stored columns must match the
            // constant order in PlatformEventConstants.
            sqlQuery.setParameter("rParam", VmeConstants.TYPE.VME_MANAGER.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

            // Rows are grouped per discovery item, so the result is the number of items with
            // alarms, not the number of alarms: three alarms on one item give 1.
            return sqlQuery.list().size();
        } catch (Throwable t) {
            alerter.error(t);
            return 0;
        }
    }
}
