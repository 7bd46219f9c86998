package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Checks whether a transporter can be removed. Items in skippedVidList (being removed together
 * with it) do not block the removal.
 */
@Setter
@Getter
@Accessors(chain = true)
public class CanRemoveTransporterRequest {
    private TransporterHost transporterHost;
    private List<String> skippedVidList;
    private boolean fromMasterTenant;
}
