/*
 * Runs bulk HQL updates and deletes on JobProcessExecutionStep rows through the injected
 * SessionFactory's current session, so every method needs a transaction already bound to that
 * session. The two update methods build their SET clause only from the non-null arguments and bind
 * exactly the parameters they named. The id lookup and the delete both take lists of ids, so a
 * caller can first collect the step ids of some job executions and then remove those steps.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class JobProcessExecutionStepDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Writes only the non-null fields to the rows with the given ids and returns before any query
     * when all four values are null. Duration is written only when both started and finished are
     * supplied in the same call.
     */
    public void update(@N final Integer progress, @N final DateTime started, @N final JobProcessExecutionStep.STATE state, @N final DateTime finished, Long... id) {
        if (progress == null && started == null && state == null && finished == null)
            return;

        // One id gives an equality filter and two or more give an IN list; callers must pass at
        // least one id, because the single-id branch reads id[0].
        boolean idIsArray = (id.length > 1);

        String filter = (progress != null ? "progress = :progress," : "") +
                (started != null ? "started = :started," : "") +
                (finished != null ? "finished = :finished," : "") +
                (started != null && finished != null ? "duration = :duration," : "") +
                (state != null ? "state = :state," : "");
        String idFilter = (idIsArray ? "id in (:id)" : "id = :id");
        // Every fragment ends with a comma, so dropping the last character removes the trailing
        // one. The early return guarantees at least one fragment; for example, only state set
        // gives "state = :state".
        filter = filter.substring(0, filter.length() - 1);

        Query query = sessionFactory.getCurrentSession().createQuery("UPDATE JobProcessExecutionStep SET " + filter + " WHERE " + idFilter);

        if (idIsArray) { query.setParameterList("id", id);}
        else { query.setParameter("id", id[0]);}

        if (progress != null) { query.setParameter("progress", progress);}
        if (started != null) { query.setParameter("started", started);}
        if (finished != null) { query.setParameter("finished", finished);}
        if (state != null) { query.setParameter("state", state);}
        if (started != null && finished != null) {
            // Duration is stored in milliseconds, so started 10:00:00 and finished 10:00:05 give
            // 5000. Joda's Interval throws IllegalArgumentException when finished is before
            // started.
            long duration = new Interval(started, finished).toDurationMillis();
            query.setParameter("duration", duration);
        }

        query.executeUpdate();
    }

    /**
     * Returns the ids of all steps whose jobExecution association points to any of the given
     * executions.
     */
    public List<Long> getJobProcessExecutionStepIds(@NN List<Long> jobExecutionIds) {
        Session session = this.sessionFactory.getCurrentSession();
        String queryByExecutionStepsIds = "select id from JobProcessExecutionStep jrs where jrs.jobExecution.id in :ids ";
        Query query = session.createQuery(queryByExecutionStepsIds).setParameter("ids", jobExecutionIds);
        return query.list();
    }

    public void deleteJobProcessExecutionSteps(@NN List<Long> jobProcessExecutionStepIds) {
        Session session = this.sessionFactory.getCurrentSession();
        String deleteLogicalStepQuery = "delete from JobProcessExecutionStep jrs where jrs.id in :ids ";
        Query query = session.createQuery(deleteLogicalStepQuery).setParameter("ids", jobProcessExecutionStepIds);
        query.executeUpdate();
        // A bulk HQL delete bypasses the session cache, so flushing and then clearing leaves no
        // stale copies of the deleted steps for later work in the same transaction.
        session.flush();
        session.clear();
    }

    /**
     * Sets finished and/or state on the steps of one job execution whose state is not in
     * terminalStates, so already finished steps keep their values. It returns early when both
     * values are null and never touches progress or duration.
     */
    public void updateJobProcessExecutionSteps(@N final DateTime finished, @N final JobProcessExecutionStep.STATE state, @NN final JobExecution jobExecution,
                                               @NN final List<JobProcessExecutionStep.STATE> terminalStates) {
        if (finished == null && state == null)
            return;

        List<String> updateFields = new ArrayList<>();

        if (finished != null) {
            updateFields.add("finished = :finished");
        }
        if (state != null) {
            updateFields.add("state = :state");
        }
        org.hibernate.query.Query query = sessionFactory.getCurrentSession()
                .createQuery("UPDATE JobProcessExecutionStep SET " +
                        String.join(", ", updateFields) +
                        " WHERE state not in :terminalStates " +
                        "    AND jobExecution = :jobExecution")
                .setParameter("terminalStates", terminalStates)
                .setParameter("jobExecution", jobExecution);

        if (finished != null) {
            query.setParameter("finished", finished);
        }
        if (state != null) {
            query.setParameter("state", state);
        }
        query.executeUpdate();
    }
}
