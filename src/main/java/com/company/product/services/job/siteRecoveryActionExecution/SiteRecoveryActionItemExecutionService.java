package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The records of the items (VMs) an action of a site recovery run went through.
 */
@Service
public class SiteRecoveryActionItemExecutionService {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<SiteRecoveryActionItemExecution> getBySiteRecoveryActionExecution(SiteRecoveryActionExecution actionExecution)
            throws SiteRecoveryActionItemExecutionServiceException {
        try {
            List<SiteRecoveryActionItemExecution> items = gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, null,
                    "siteRecoveryActionExecution", actionExecution);
            items.sort(Comparator.comparing(SiteRecoveryActionItemExecution::getPosition));
            return items;
        } catch (RuntimeException e) {
            throw new SiteRecoveryActionItemExecutionServiceException(e);
        }
    }
}
