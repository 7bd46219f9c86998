package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to detach a standalone tape drive; the reason is stored on the drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetachTapeDriveRequest extends AbstractTapeDeviceRequest {

    private StateInfo.DETACH_REASON detachReason = StateInfo.DETACH_REASON.USER;

    /**
     * The drive is stored as the generic device.
     */
    public TapeDrive getTapeDrive() {
        return (TapeDrive) getDevice();
    }

    public DetachTapeDriveRequest setTapeDrive(TapeDrive tapeDrive) {
        setDevice(tapeDrive);
        return this;
    }
}
