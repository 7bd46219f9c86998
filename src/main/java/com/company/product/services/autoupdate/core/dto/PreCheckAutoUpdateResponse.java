package com.company.product.services.autoupdate.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The remote transporters that an update would leave as they are, each with its reason at the same index.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PreCheckAutoUpdateResponse {
    private List<TransporterHost> wontUpdateList;
    private List<String> reasonList;
    /**
     * The count of remote transporters.
     */
    private int total;
    private boolean hasIoFilter;
}
