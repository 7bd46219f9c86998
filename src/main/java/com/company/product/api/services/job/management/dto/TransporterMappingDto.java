package com.company.product.api.services.job.management.dto;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Transporter mapping, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterMappingDto {

    private String transporterVid;
    private String sourceVid;
    private KIND kind;
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;
    private String replacementTransporterVid;

    public enum KIND {
        NONE
    }
}
