package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The actions of site recovery jobs.
 */
@Service
public class SiteRecoveryActionService {

    @Autowired
    private GenericResolver gr;

    /**
     * The job's actions in the order they run.
     */
    @Transactional(readOnly = true)
    public List<SiteRecoveryAction> getByJob(Job job) throws SiteRecoveryActionServiceException {
        try {
            List<SiteRecoveryAction> actions = gr.getMultipleByAttribute(SiteRecoveryAction.class, null, "job", job);
            actions.sort(Comparator.comparing(SiteRecoveryAction::getPosition));
            return actions;
        } catch (RuntimeException e) {
            throw new SiteRecoveryActionServiceException(e);
        }
    }
}
