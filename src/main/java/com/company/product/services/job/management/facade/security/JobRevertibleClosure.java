package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;

import org.springframework.stereotype.Component;

/**
 * Undoes the edits of a job editor step that the current user may not make.
 */
@Component
public class JobRevertibleClosure {

    /**
     * When the user may not edit the step for jobs of the type, the step's part of the edited job is
     * taken back from the stored one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public JobDto runAs(ApiConstants.JOB_TYPE jobType, ApiConstants.JOB_EDITOR_STEPS step, JobDto stored, JobDto edited, Revertible revertible) {
        if (revertible == null || JobSecurityCheckService.canEdit(jobType, step)) {
            return edited;
        }
        return (JobDto) revertible.revert(stored, edited);
    }
}
