package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetails;

import org.springframework.stereotype.Component;

/**
 * The details of failover actions: whether the source VMs are powered off.
 */
@Component
public class ManageSiteRecoveryFailoverActionDetailsOperation extends ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        action.setSiteRecoveryFailoverActionDetails(new SiteRecoveryFailoverActionDetails());
        update(action, dto);
    }

    @Override
    public void update(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        SiteRecoveryFailoverActionDetails details = action.getSiteRecoveryFailoverActionDetails();
        if (details == null) {
            details = new SiteRecoveryFailoverActionDetails();
            action.setSiteRecoveryFailoverActionDetails(details);
        }
        details.setPowerSourceVmsOff(dto.getOptions() != null && isTrue(dto.getOptions().getPowerSourceVmsOff()));
    }

    @Override
    public void remove(SiteRecoveryAction action, boolean keepPhysicalItems) {
        if (action.getSiteRecoveryFailoverActionDetails() != null) {
            gr.remove(action.getSiteRecoveryFailoverActionDetails());
            action.setSiteRecoveryFailoverActionDetails(null);
        }
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        SiteRecoveryFailoverActionDetails details = action.getSiteRecoveryFailoverActionDetails();
        if (details != null) {
            JobOptionsDto options = dto.getOptions() == null ? new JobOptionsDto() : dto.getOptions();
            dto.setOptions(options.setPowerSourceVmsOff(details.isPowerSourceVmsOff()));
        }
    }
}
