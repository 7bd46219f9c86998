package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the details of a kind of site recovery action (what a failover, a failback or a VM start
 * does beyond the objects it acts on) in step with the editor.
 */
public abstract class ManageSiteRecoveryActionDetailsOperation {

    @Autowired
    protected GenericResolver gr;

    /**
     * Gives the new action its details from the editor.
     */
    public abstract void create(SiteRecoveryAction action, SiteRecoveryActionDto dto);

    public abstract void update(SiteRecoveryAction action, SiteRecoveryActionDto dto);

    /**
     * Drops the action's details; with keepPhysicalItems, what the action made stays.
     */
    public abstract void remove(SiteRecoveryAction action, boolean keepPhysicalItems);

    /**
     * Fills the editor's view of the action from its details.
     */
    public abstract void createDto(SiteRecoveryAction action, SiteRecoveryActionDto dto);

    protected static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
