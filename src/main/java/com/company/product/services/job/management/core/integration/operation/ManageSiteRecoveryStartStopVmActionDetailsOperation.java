package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import org.springframework.stereotype.Component;

/**
 * Actions that start or stop VMs keep, as their details, job options of their own that hold the
 * powerVmsOn option of the action (false when the action gives none).
 */
@Component
public class ManageSiteRecoveryStartStopVmActionDetailsOperation extends ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        action.setOptions(new JobOptions());
        update(action, dto);
    }

    @Override
    public void update(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        JobOptions options = action.getOptions() == null ? new JobOptions() : action.getOptions();
        action.setOptions(options.setPowerVmsOn(dto.getOptions() != null && isTrue(dto.getOptions().getPowerVmsOn())));
    }

    @Override
    public void remove(SiteRecoveryAction action, boolean keepPhysicalItems) {
        if (action.getOptions() != null) {
            gr.remove(action.getOptions());
            action.setOptions(null);
        }
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto dto) {
        if (action.getOptions() != null) {
            JobOptionsDto options = dto.getOptions() == null ? new JobOptionsDto() : dto.getOptions();
            dto.setOptions(options.setPowerVmsOn(action.getOptions().getPowerVmsOn()));
        }
    }
}
