package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The records of the actions a site recovery job run went through.
 */
@Service
public class SiteRecoveryActionExecutionService {

    @Autowired
    private GenericResolver gr;

    /**
     * The run's action executions in the order the actions ran.
     */
    @Transactional(readOnly = true)
    public List<SiteRecoveryActionExecution> getByJobExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        try {
            List<SiteRecoveryActionExecution> executions = gr.getMultipleByAttribute(SiteRecoveryActionExecution.class, null, "jobExecution", jobExecution);
            executions.sort(Comparator.comparing(SiteRecoveryActionExecution::getActionPosition));
            return executions;
        } catch (RuntimeException e) {
            throw new SiteRecoveryActionExecutionServiceException(e);
        }
    }

    /**
     * The action execution of the run that came last; null when the run executed no action.
     */
    @Transactional(readOnly = true)
    public SiteRecoveryActionExecution getLastExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        List<SiteRecoveryActionExecution> executions = getByJobExecution(jobExecution);
        return executions.isEmpty() ? null : executions.get(executions.size() - 1);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void removeByJobExecution(JobExecution jobExecution) {
        for (SiteRecoveryActionExecution execution : gr.getMultipleByAttribute(SiteRecoveryActionExecution.class, null, "jobExecution", jobExecution)) {
            gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", execution).forEach(gr::remove);
            gr.remove(execution);
        }
    }
}
