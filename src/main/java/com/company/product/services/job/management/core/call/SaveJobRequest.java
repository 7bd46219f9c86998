/*
 * Mutable request bundle for saving a job: the job DTO, hypervisor type, enabled flag, edit-lock
 * requirement and an origin tag, with chained setters and value equality over all fields.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.constants.CommonConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SaveJobRequest {
    /**
     * Defaults to NONE, and enabled defaults to true, so a request with only the DTO set carries
     * these values.
     */
    private SAVE_ORIGIN origin = SAVE_ORIGIN.NONE;
    private JobDto dto;
    private CommonConstants.HvType hvType;
    private boolean enabled = true;
    private boolean requireEditLock;

    public enum SAVE_ORIGIN {
        NONE,
        UI_MINI_EDITOR,
        UI_CALENDAR_VIEW,
        CHANGE_DESTINATION_BULK,
        CLONE,
        SAVE_SLOT
    }
}
