package com.company.product.services.msp.msp.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Why the MSP listening socket is restarted or shut down, so that the remote tenants can be told
 * before they are disconnected: a new certificate, a new port (-1 when unchanged) or a product
 * update.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MSPConnectionRequest {

    public enum MSPInstallmentType {
        UPDATE,
        UNINSTALL,
        OTHERS
    }

    private int portChanged = -1;
    private boolean certificateChanged;
    private MSPInstallmentType type;

    /**
     * The MSP goes down for a product update.
     */
    public boolean isUpdate() {
        return MSPInstallmentType.UPDATE == type;
    }
}
