package com.company.product.services.tape.device.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;

/**
 * What the cartridge facade asks of the device a cartridge is in (library or standalone drive).
 * The implementations are looked up by {@link com.company.product.services.tape.TapeConstants.DEVICE_TYPE}.
 */
public interface TapeDeviceFacadeIntegration {

    /**
     * Starts erasing the cartridge, in the background.
     */
    void eraseCartridge(Long cartridgeId, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException;

    /**
     * Starts reading the cartridge's identity and backups, in the background.
     */
    void scanCartridge(Long cartridgeId) throws TapeDeviceManagementException;
}
