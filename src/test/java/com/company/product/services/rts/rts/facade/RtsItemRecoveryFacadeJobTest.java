package com.company.product.services.rts.rts.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

class RtsItemRecoveryFacadeJobTest {

    @Test
    void probe() throws Exception {
        HttpClient session = RunningProduct.admin();
        System.out.println("HJ3 " + call(session, "RtsItemRecoveryManagement", "listSessions", "null"));
        System.out.println("HJ3 " + call(session, "RtsItemRecoveryManagement", "getState", "[\"no-such-session\"]"));
        System.out.println("HJ3 " + call(session, "RtsItemRecoveryManagement", "detectSourceVm", "[12345]"));
        System.out.println("HJ3 " + call(session, "RtsItemRecoveryManagement", "isNasTransporterOnboardRepository", "[12345]"));
        System.out.println("HJ3 " + call(session, "DiskMountRecoveryManagement", "getState", "[\"no-such-session\"]"));
        System.out.println("HJ3 " + call(session, "DiskMountRecoveryManagement", "createSession", "[{\"hvType\":\"VMWARE\",\"id\":1,\"spId\":1}]"));
        System.out.println("HJ3 " + call(session, "BackupImportManagement", "getImportState", "[\"no-such-session\"]"));
    }
}
