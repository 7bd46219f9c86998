package com.company.product.services.flr.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * File-level recovery needs a licence: in limited mode its sessions are refused with the licence reason.
 */
class ItemRecoveryFacadeJobTest {

    @Test
    void fileLevelRecoveryIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "LicensingManagement", "canDo", "[\"RECOVERY_CAN_FLR\",false]").contains("\"result\":false"));
        String sessions = call(session, "ItemRecoveryManagement", "listSessions", "null");
        assertTrue(sessions.contains("\"type\":\"exception\"") && sessions.contains("This action is not allowed by the current license"), sessions);
        String create = call(session, "ItemRecoveryManagement", "createFlrSession", "[{\"hvType\":\"VMWARE\",\"id\":1,\"spId\":1}]");
        assertTrue(create.contains("\"type\":\"exception\"") && create.contains("This action is not allowed by the current license"), create);
    }
}
