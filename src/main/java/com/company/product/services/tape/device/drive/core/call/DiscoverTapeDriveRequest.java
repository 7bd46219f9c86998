package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.DiscoverDeviceRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to discover one standalone tape drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverTapeDriveRequest extends DiscoverDeviceRequest {

    /**
     * The drive is stored as the generic device.
     */
    public TapeDrive getTapeDrive() {
        return (TapeDrive) getDevice();
    }

    public DiscoverTapeDriveRequest setTapeDrive(TapeDrive tapeDrive) {
        setDevice(tapeDrive);
        return this;
    }
}
