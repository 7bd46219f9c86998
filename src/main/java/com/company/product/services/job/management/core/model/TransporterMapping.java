package com.company.product.services.job.management.core.model;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterMapping {

    public enum KIND {
        
    }

    private TransporterHost transporterHost;

    private TransporterHost replacementTransporterHost;

    private JobOptions.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;

    private Boolean sourceKind;

    private String sourceVid;
}
