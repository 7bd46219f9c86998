package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to Create a standalone tape drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateTapeDriveRequest extends AbstractTapeDeviceRequest {

    /**
     * The drive is stored as the generic device.
     */
    public TapeDrive getTapeDrive() {
        return (TapeDrive) getDevice();
    }

    public CreateTapeDriveRequest setTapeDrive(TapeDrive tapeDrive) {
        setDevice(tapeDrive);
        return this;
    }
}
