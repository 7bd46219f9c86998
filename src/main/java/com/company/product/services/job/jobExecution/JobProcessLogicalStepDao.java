package com.company.product.services.job.jobExecution;

import com.company.product.services.core.annotations.NN;
import com.company.product.services.job.jobExecution.call.UpdateJobProcessLogicalStepRequest;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Manages {@link JobProcessLogicalStep} CRUD operations
 */
@Repository
public class JobProcessLogicalStepDao {



    @Autowired
    protected SessionFactory sessionFactory;



    /**
     * Update {@link JobProcessLogicalStep} records with a final state and final finished date
     * @param finishedTime finished time to set for relevant {@link JobProcessLogicalStep}
     * @param jobProcessExecutionStepIds IDs of the {@link com.company.product.services.job.jobExecution.model.JobProcessExecutionStep}s to update {@link  JobProcessLogicalStep}s for
     * @param terminalStates  the list of {@link com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STATE} to be checked against state
     *                        of {@link JobProcessLogicalStep}; steps already in one of these states are left unchanged.
     * @param finalState final state to update
     */
    public void updateFinishedDateAndState(final DateTime finishedTime,
                                           final List<Long> jobProcessExecutionStepIds,
                                           final List<JobProcessLogicalStep.STATE> terminalStates,
                                           final JobProcessLogicalStep.STATE finalState){

        // The state filter keeps steps that already reached a terminal state, so their state and
        // finished time are never overwritten on repeated calls.
        Query query = sessionFactory.getCurrentSession().createQuery("UPDATE JobProcessLogicalStep " +
                "SET finished = :finished, " +
                "    state = :finalState " +
                "WHERE state NOT IN :terminalStates " +
                "    AND jobProcessExecutionStep.id in (:jobProcessExecutionStepIds)")
                .setParameter("finished", finishedTime)
                .setParameter("terminalStates", terminalStates)
                .setParameter("jobProcessExecutionStepIds", jobProcessExecutionStepIds)
                .setParameter("finalState", finalState);
        query.executeUpdate();
    }


    /**
     * Delete {@link JobProcessLogicalStep}s associated with {@link com.company.product.services.job.jobExecution.model.JobProcessExecutionStep} IDs
     * @param jobProcessExecutionStepIds {@link com.company.product.services.job.jobExecution.model.JobProcessExecutionStep} IDs corresponding to {@link JobProcessLogicalStep}
     */
    public void deleteJobProcessLogicalSteps(final @NN List<Long> jobProcessExecutionStepIds) {

        // Uses the caller's current session, so the delete commits or rolls back with the caller's
        // transaction.
        final Session session = this.sessionFactory.getCurrentSession();

        final String deleteLogicalStepQuery = "DELETE FROM JobProcessLogicalStep jpls " +
                "WHERE jpls.jobProcessExecutionStep.id in :ids ";


        final Query query = session
            .createQuery(deleteLogicalStepQuery)
            .setParameter("ids", jobProcessExecutionStepIds);

        query.executeUpdate();
        // The bulk HQL delete bypasses the session cache, so entities already loaded there would
        // still show deleted rows.
        session.flush();
        // Clearing detaches every entity in this session, not only logical steps, so callers must
        // reload anything they still hold.
        session.clear();

    }



    /**
     * Update each of the applicable (non-null) fields in the {@link JobProcessLogicalStep}.
     * @param request the update request
     * @return true if updated rows are > 0
     */
    public boolean update(final UpdateJobProcessLogicalStepRequest request) {

        final Session session = this.sessionFactory.getCurrentSession();

        // Only non-null request fields enter the SET clause. A null field keeps its stored value,
        // so no field can be set to null here.
        List<String> updatedFields = new ArrayList<>();
        if (request.getProgress() != null) {
            updatedFields.add("j.progress = :progress");
        }
        if (request.getState() != null) {
            updatedFields.add("j.state = :state");
        }
        if (request.getStarted() != null) {
            updatedFields.add("j.started = :started");
        }
        if (request.getFinished() != null) {
            updatedFields.add("j.finished = :finished");
        }

        // Rows are matched by both the execution step entity and the logical step. The return
        // value reports whether any row matched.
        final String queryByExecutionStepsIds = "UPDATE JobProcessLogicalStep j SET " +
                String.join(", ", updatedFields) +
                " WHERE j.jobProcessExecutionStep = :jobExecutionStep" +
                " AND j.step = :step";

        final Query query = session.createQuery(queryByExecutionStepsIds)
                .setParameter("jobExecutionStep", request.getJobExecutionStep())
                .setParameter("step", request.getLogicalStep());

        // These conditions must mirror the ones above. Binding a parameter absent from the query
        // string, or leaving one unbound, fails at execution.
        if (request.getProgress() != null) {
            query.setParameter("progress", request.getProgress());
        }
        if (request.getState() != null) {
            query.setParameter("state", request.getState());
        }
        if (request.getStarted() != null) {
            query.setParameter("started", request.getStarted());
        }
        if (request.getFinished() != null) {
            query.setParameter("finished", request.getFinished());
        }

        int result = query.executeUpdate();

        // False means no row matched that execution step and logical step pair.
        return result > 0;

    }



}
