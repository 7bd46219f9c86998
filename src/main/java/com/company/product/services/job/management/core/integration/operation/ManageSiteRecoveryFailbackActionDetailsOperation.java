package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;

import org.springframework.stereotype.Component;

/**
 * The details of failback actions: whether the source VMs are powered off, and where the VMs go back
 * to.
 */
@Component
public class ManageSiteRecoveryFailbackActionDetailsOperation extends ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        action.setSiteRecoveryFailbackActionDetails(new SiteRecoveryFailbackActionDetails());
        update(action, dto);
    }

    @Override
    public void update(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        SiteRecoveryFailbackActionDetails details = action.getSiteRecoveryFailbackActionDetails();
        if (details == null) {
            details = new SiteRecoveryFailbackActionDetails();
            action.setSiteRecoveryFailbackActionDetails(details);
        }
        JobOptionsDto options = dto.getOptions();
        details.setPowerSourceVmsOff(options != null && isTrue(options.getPowerSourceVmsOff()));
        details.setTargetLocationType(options == null || options.getTargetLocationType() == null ? null
                : SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.valueOf(options.getTargetLocationType().name()));
    }

    @Override
    public void remove(SiteRecoveryAction action, boolean keepPhysicalItems) {
        if (action.getSiteRecoveryFailbackActionDetails() != null) {
            gr.remove(action.getSiteRecoveryFailbackActionDetails());
            action.setSiteRecoveryFailbackActionDetails(null);
        }
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        SiteRecoveryFailbackActionDetails details = action.getSiteRecoveryFailbackActionDetails();
        if (details != null) {
            JobOptionsDto options = dto.getOptions() == null ? new JobOptionsDto() : dto.getOptions();
            dto.setOptions(options.setPowerSourceVmsOff(details.isPowerSourceVmsOff())
                    .setTargetLocationType(details.getTargetLocationType() == null ? null
                            : ApiConstants.TARGET_LOCATION_TYPE.valueOf(details.getTargetLocationType().name())));
        }
    }
}
