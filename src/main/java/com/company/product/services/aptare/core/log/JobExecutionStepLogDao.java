package com.company.product.services.aptare.core.log;

import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Database Access Object for {@link JobExecutionStepLog}.
 */
@Repository
public class JobExecutionStepLogDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Deletes the rows created before the given date. Runs in the caller's transaction.
     */
    public int removeOlderThan(DateTime killAllBefore) {
        return sessionFactory.getCurrentSession()
                .createQuery("DELETE FROM JobExecutionStepLog WHERE created < :created")
                .setParameter("created", killAllBefore)
                .executeUpdate();
    }
}
