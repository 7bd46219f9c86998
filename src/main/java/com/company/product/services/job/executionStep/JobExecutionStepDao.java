package com.company.product.services.job.executionStep;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.executionStep.dto.JobExecutionStepStateAndFullBackupDto;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Database Access Object for {@link JobExecutionStep}.
 */
@Repository
public class JobExecutionStepDao {
    /**
     * getCurrentSession() needs a session bound to the calling context, so these methods must run
     * inside an open transaction or session.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Gets the sources from a job execution steps for the given job.
     *
     * @param job: the job
     * @return the list of distinct source VIDs of the job execution steps
     */
    @SuppressWarnings("JpaQlInspection")
    public List<String> getSourcesFromJobExecutionStepsForJob(Job job) {
        // DISTINCT returns each source once, however many steps it has for the job.
        String hql = "SELECT distinct(sourceVid) FROM JobExecutionStep WHERE job = :job";
        Query query = sessionFactory.getCurrentSession().
                createQuery(hql).
                setParameter("job", job);
        return query.list();
    }

    /**
     * Gets the list of failed job execution source VIDs, most recently started first.
     *
     * @param jobExecutionId: the job execution ID
     * @return the list of failed job execution source VIDs
     */
    public List<String> getFailedStepSourceVids(Long jobExecutionId) {
        // There is no DISTINCT, so a source with several failed steps appears once per step. The
        // id DESC tiebreak gives a stable order when start times are equal.
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid FROM JobExecutionStep WHERE jobExecution.id = :jobExecutionId AND state = :state ORDER BY started DESC, id DESC",
                        String.class)
                .setParameter("jobExecutionId", jobExecutionId)
                .setParameter("state", JobExecutionStep.STATE.FAILED)
                .setReadOnly(true)
                .list();
    }

    /**
     * Updates the details of the specified Job Execution Step(s).
     *
     * @param progress:                   the progress of this step (percentage)
     * @param started:                    the date when the job execution step was started
     * @param state:                      the state of the job execution step
     * @param finished:                   the date when the job execution step finished
     * @param id:                         the IDs of the job execution steps for which states will be updated
     */
    public void update(@N Integer progress, @N DateTime started, @N JobExecutionStep.STATE state, @N DateTime finished, Long... id) {
        // Nothing to be updated?
        if (progress == null && started == null && state == null && finished == null) {
            // Returning here means the SET clause built below always has at least one entry, so
            // the trailing-comma trim never runs on an empty string.
            return;
        }

        // Build the SET clause
        boolean idIsArray = id.length > 1;
        // Each present field adds "name = :name,". With progress and state set this gives
        // "progress = :progress,state = :state,", and the last comma is removed below.
        String filter = (progress != null ? "progress = :progress," : "") +
                (started != null ? "started = :started," : "") +
                (finished != null ? "finished = :finished," : "") +
                (state != null ? "state = :state," : "");
        // Several ids use IN with a list binding, and a single id uses equality. At least one id
        // is required, because an empty array reaches id[0] and throws
        // ArrayIndexOutOfBoundsException before anything runs.
        String idFilter = idIsArray ? "id in (:id)" : "id = :id";
        filter = filter.substring(0, filter.length() - 1);
        Query query = sessionFactory.getCurrentSession()
                .createQuery("UPDATE JobExecutionStep SET " + filter + " WHERE " + idFilter);
        if (idIsArray) {
            query.setParameterList("id", id);
        } else {
            query.setParameter("id", id[0]);
        }
        if (progress != null) {
            query.setParameter("progress", progress);
        }
        if (started != null) {
            query.setParameter("started", started);
        }
        if (finished != null) {
            query.setParameter("finished", finished);
        }
        if (state != null) {
            query.setParameter("state", state);
        }
        // The bulk HQL update goes straight to the database. JobExecutionStep entities already
        // loaded in this session keep their old values until refreshed.
        query.executeUpdate();
    }

    /**
     * Updates the details of the specified Job Execution Step(s).
     *
     * @param speed:                               the transfer speed
     * @param dataTransferred:                     the amount of data transferred (compressed)
     * @param dataTransferredUncompressed:         the amount of data transferred (uncompressed)
     * @param dataTransferredLastRetry:            the amount of data transferred (compressed) on the last retry
     * @param dataTransferredUncompressedLastRetry the uncompressed data transferred for the latest retry
     * @param duration:                            the duration
     * @param bandwidthLimit:                      the bandwidth limit
     * @param id:                                  the IDs of the job execution steps for which states will be updated
     */
    public void update(@N Long speed, @N Long dataTransferred, @N Long dataTransferredUncompressed, @N Long dataTransferredLastRetry,
                       @N Long dataTransferredUncompressedLastRetry, @N Long duration, @N Long bandwidthLimit, Long... id) {
        // Nothing to be updated?
        if (speed == null && dataTransferred == null && dataTransferredUncompressed == null
                && dataTransferredLastRetry == null && dataTransferredUncompressedLastRetry == null
                && duration == null && bandwidthLimit == null) {
            // Returning here means the SET clause built below always has at least one entry, so
            // the trailing-comma trim never runs on an empty string.
            return;
        }

        // Build the SET clause
        boolean idIsArray = id.length > 1;
        // Null arguments are left out of the SET clause, so those columns keep their current
        // values. A null argument cannot be used to clear a column.
        String filter = (speed != null ? "speed = :speed," : "") +
                (dataTransferred != null ? "dataTransferred = :dataTransferred," : "") +
                (dataTransferredUncompressed != null ? "dataTransferredUncompressed = :dataTransferredUncompressed," : "") +
                (dataTransferredLastRetry != null ? "dataTransferredLastRetry = :dataTransferredLastRetry," : "") +
                (dataTransferredUncompressedLastRetry != null ? "dataTransferredUncompressedLastRetry = :dataTransferredUncompressedLastRetry," : "") +
                (duration != null ? "duration = :duration," : "") +
                (bandwidthLimit != null ? "bandwidthLimit = :bandwidthLimit," : "");
        String idFilter = idIsArray ? "id in (:id)" : "id = :id";
        filter = filter.substring(0, filter.length() - 1);
        Query query = sessionFactory.getCurrentSession()
                .createQuery("UPDATE JobExecutionStep SET " + filter + " WHERE " + idFilter);
        // Several ids bind as a list for IN, and a single id binds as a scalar for equality. An
        // empty id array fails at id[0].
        if (idIsArray) {
            query.setParameterList("id", id);
        } else {
            query.setParameter("id", id[0]);
        }
        if (speed != null) {
            query.setParameter("speed", speed);
        }
        if (dataTransferred != null) {
            query.setParameter("dataTransferred", dataTransferred);
        }
        if (dataTransferredUncompressed != null) {
            query.setParameter("dataTransferredUncompressed", dataTransferredUncompressed);
        }
        if (dataTransferredLastRetry != null) {
            query.setParameter("dataTransferredLastRetry", dataTransferredLastRetry);
        }
        if (dataTransferredUncompressedLastRetry != null) {
            query.setParameter("dataTransferredUncompressedLastRetry", dataTransferredUncompressedLastRetry);
        }
        if (duration != null) {
            query.setParameter("duration", duration);
        }
        if (bandwidthLimit != null) {
            query.setParameter("bandwidthLimit", bandwidthLimit);
        }
        query.executeUpdate();
    }

    /**
     * Updates the details of the specified Job Execution Step(s).
     *
     * @param state: the state of the job execution step
     * @param id:    the IDs of the job execution steps for which states will be updated
     */
    public void updateState(JobExecutionStep.STATE state, Long... id) {
        // The other fields are passed as null, so only state changes. A null state makes this a
        // no-op.
        update(null, null, state, null, id);
    }

    /**
     * Updates the details of the specified Job Execution Step(s).
     *
     * @param finished: the date when the job execution step finished
     * @param id:       the IDs of the job execution steps for which states will be updated
     */
    public void updateFinishedDate(DateTime finished, Long... id) {
        // The other fields are passed as null, so only finished changes. A null date makes this a
        // no-op.
        update(null, null, null, finished, id);
    }

    /**
     * Retrieves the last verification state of the source VID.
     *
     * @param sourceVid: the source VID
     * @param jobId:     the job ID for which the source VID will have the last verification state, if any. If null, the last verification
     *                   state is searched for any job
     * @return the last verification state, or null if there is none
     */
    public JobExecutionStep.VERIFICATION_STATE getLastVerificationStateFor(String sourceVid, Long jobId) {
        // Steps without a finished date are ignored. The job filter is only added when jobId is
        // given, so a null jobId searches across all jobs.
        @SuppressWarnings("JpaQlInspection") Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT verificationState FROM JobExecutionStep " +
                        "WHERE sourceVid = :sourceVid " +
                        "AND finished IS NOT NULL " +
                        (jobId != null ? " AND job.id = :jobId " : "") +
                        "ORDER BY finished DESC")
                .setParameter("sourceVid", sourceVid);
        if (jobId != null) {
            query.setParameter("jobId", jobId);
        }
        query
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        // setMaxResults(1) combined with finished DESC keeps only the most recently finished step.
        List<JobExecutionStep.VERIFICATION_STATE> list = query.list();
        // A null result can mean either that no finished step exists or that the latest one has a
        // null verificationState.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Gets the last job execution step for the given source.
     * If the source has no job execution step for the job, null is returned.
     *
     * @param job:       the job that performs the backup
     * @param sourceVid: the source VID
     * @return the last backup step for the given source
     */
    public JobExecutionStep getLastJobExecutionStepFor(final Job job, final String sourceVid) {
        // Steps are ordered by start time, and only the most recently started step is returned.
        final Query<JobExecutionStep> query = sessionFactory.getCurrentSession().
                createQuery("FROM JobExecutionStep WHERE job = :job AND sourceVid = :sourceVid ORDER BY started DESC")
                .setParameter("sourceVid", sourceVid)
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobExecutionStep> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Gets the last job execution state for the given source.
     * If the source has no job execution step for the job, null is returned.
     *
     * @param job:       the job that performs the backup
     * @param sourceVid: the source VID
     * @return the last job execution step state and fullBackup
     */
    public JobExecutionStepStateAndFullBackupDto getLastJobExecutionStepStateAndFullBackup(final Job job, final String sourceVid) {
        final Query<Object[]> query = sessionFactory.getCurrentSession().
                createQuery("SELECT state, fullBackup FROM JobExecutionStep WHERE job = :job AND sourceVid = :sourceVid ORDER BY started DESC")
                .setParameter("sourceVid", sourceVid)
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<Object[]> list = query.list();
        // The array indexes follow the SELECT order: [0] is state and [1] is fullBackup.
        return list != null && !list.isEmpty() ? new JobExecutionStepStateAndFullBackupDto((JobExecutionStep.STATE) list.get(0)[0], (Boolean) list.get(0)[1]) : null;
    }

    /**
     * Updates the used transporters by a job execution step.
     *
     * @param id:                          the job execution step ID
     * @param sourceTransporterHostVid:    the source Transporter Host VID, if any
     * @param targetTransporterHostVid:    the target Transporter Host VID
     */
    public void updateUsedTransporters(Long id, String sourceTransporterHostVid, String targetTransporterHostVid) {
        // Both columns are always overwritten, so passing a null source VID clears it.
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE JobExecutionStep SET sourceTransporterHostVid = :sourceTransporterHostVid, targetTransporterHostVid = :targetTransporterHostVid " +
                        "WHERE id = :id")
                .setParameter("id", id)
                .setParameter("sourceTransporterHostVid", sourceTransporterHostVid)
                .setParameter("targetTransporterHostVid", targetTransporterHostVid)
                .executeUpdate();
    }

    /**
     * Updates the bottleneck stage stats of a job execution step.
     *
     * @param id:                           the job execution step ID
     * @param sourcePercent:                the source bottleneck percent
     * @param sourceTransporterPercent:     the source transporter bottleneck percent
     * @param networkPercent:               the network bottleneck percent
     * @param targetTransporterPercent:     the target transporter bottleneck percent
     * @param targetWritePercent:           the target write bottleneck percent
     */
    public void updateBottleneckStageStats(Long id, Integer sourcePercent, Integer sourceTransporterPercent, Integer networkPercent,
                                           Integer targetTransporterPercent, Integer targetWritePercent) {
        // All five percentages are written together, and any null argument sets its column to
        // null.
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE JobExecutionStep SET bottleneckSourcePercent = :sourcePercent, bottleneckSourceTransporterPercent = :sourceTransporterPercent, " +
                        "bottleneckNetworkPercent = :networkPercent, bottleneckTargetTransporterPercent = :targetTransporterPercent, " +
                        "bottleneckTargetWritePercent = :targetWritePercent WHERE id = :id")
                .setParameter("id", id)
                .setParameter("sourcePercent", sourcePercent)
                .setParameter("sourceTransporterPercent", sourceTransporterPercent)
                .setParameter("networkPercent", networkPercent)
                .setParameter("targetTransporterPercent", targetTransporterPercent)
                .setParameter("targetWritePercent", targetWritePercent)
                .executeUpdate();
    }
}
