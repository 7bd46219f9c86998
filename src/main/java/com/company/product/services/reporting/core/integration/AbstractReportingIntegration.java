package com.company.product.services.reporting.core.integration;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepDao;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.RenderingUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the reporting integrations share to fill in the protection coverage tables.
 */
public abstract class AbstractReportingIntegration implements ReportingIntegration {

    /**
     * The cell value of an item that no job protects.
     */
    protected static final String NONE = "-";

    private static final String LIST_SEPARATOR = ", ";

    @Autowired
    private GenericResolver resolver;

    @Autowired
    private JobExecutionStepDao jobExecutionStepDao;

    /**
     * The cell with the job name added; the name alone when the cell has none yet.
     */
    protected String addJobName(String jobNames, String jobName) {
        return addToList(jobNames, jobName);
    }

    /**
     * The cell with the time of the last recovery point of the backup object added, or unchanged
     * when the object has none.
     */
    protected String addSavepointName(String savepointNames, @N String backupObjectVid, String timestampFormat) {
        BackupObject backupObject = backupObjectVid == null ? null : InventoryUtils.get(resolver, backupObjectVid);
        Savepoint savepoint = backupObject == null ? null : backupObject.getLastSavepoint();
        if (savepoint == null) {
            return savepointNames;
        }
        return addToList(savepointNames, RenderingUtils.prettyDate(savepoint.getCreated(), timestampFormat));
    }

    private static String addToList(String list, String item) {
        if (list == null || NONE.equals(list) || list.isEmpty()) {
            return item;
        }
        return list + LIST_SEPARATOR + item;
    }

    /**
     * The verification result of the last run of the VM in the job, or null.
     */
    protected JobExecutionStep.VERIFICATION_STATE getVmVerificationState(String vmVid, Long jobId) {
        return jobExecutionStepDao.getLastVerificationStateFor(vmVid, jobId);
    }

    /**
     * Counts the verification result; a VM without one is not counted.
     */
    protected void accountVerificationState(@N JobExecutionStep.VERIFICATION_STATE state,
                                            Map<JobExecutionStep.VERIFICATION_STATE, Integer> counts) {
        if (state != null) {
            counts.merge(state, 1, Integer::sum);
        }
    }

    /**
     * The error split into its first line and the rest, for two report cells.
     */
    protected Pair<String, String> extractError(@N String error) {
        if (error == null) {
            return new ImmutablePair<>("", "");
        }
        int lineEnd = error.indexOf('\n');
        if (lineEnd < 0) {
            return new ImmutablePair<>(error.trim(), "");
        }
        return new ImmutablePair<>(error.substring(0, lineEnd).trim(), error.substring(lineEnd + 1).trim());
    }
}
