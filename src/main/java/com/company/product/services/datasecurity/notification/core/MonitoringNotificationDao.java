/*
 * Counts undismissed error-severity alarm events from the monitoring source with one native SQL
 * count over the events table, run in a read-only transaction. Enum values are bound as ordinals,
 * so the stored columns must hold those positions.
 */
package com.company.product.services.datasecurity.notification.core;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.math.BigInteger;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class MonitoringNotificationDao {
  @Autowired
  private SessionFactory sessionFactory;
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;
  @Autowired
  @Qualifier("AlerterLicensing")
  private Alerter alerter;
  
  @Transactional(readOnly=true)
  public int countFailed() {
    try {
      String sqlQueryBuilder = " select count(e.id) from events as e where e.source = :source and e.dismissed = :dismissed and e.type = :type and e.severity = :severity";
      
      // getCurrentSession relies on the session bound by the surrounding transaction, which the
      // annotation above opens.
      Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder);
      // Reordering these enum constants would change which stored rows match.
      sqlQuery.setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());
      sqlQuery.setParameter("dismissed", false);
      sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
      sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

      // The cast expects the driver to return the count as a BigInteger; intValue keeps only the
      // low 32 bits of larger counts.
      BigInteger failedTotalCount = (BigInteger) sqlQuery.uniqueResult();
      return failedTotalCount.intValue();
    } catch (Throwable t) {
      // Any failure, including a null count, is passed on so callers can tell an error
      // from no alarms.
      throw new IllegalStateException("Failed to count monitoring alarms", t);
    }
  }
}
