package com.company.product.services.tape.cartridge.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Jobs of the tape cartridges page on an installation without tape devices and without licence.
 */
class TapeCartridgeFacadeJobTest {

    @Test
    void listsNoCartridgesWithoutTapeDevices() throws Exception {
        HttpClient session = RunningProduct.admin();
        String list = call(session, "TapeCartridgeManagement", "getCartridges", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]");
        assertTrue(list.contains("\"cartridges\":[]") && list.contains("\"totalCount\":0") && list.contains("\"tapeDeviceCount\":0"), list);
    }

    @Test
    void scanningCartridgesIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "LicensingManagement", "canDo", "[\"CONFIGURATION_CAN_CREATE_TAPE\",false]").contains("\"result\":false"));
        String scan = call(session, "TapeCartridgeManagement", "scanAllCartridgesUnknownBackupsIn", "null");
        assertTrue(scan.contains("\"type\":\"exception\"") && scan.contains("This action is not allowed by the current license"), scan);
    }
}
