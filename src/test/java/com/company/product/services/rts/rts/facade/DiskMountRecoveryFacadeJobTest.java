package com.company.product.services.rts.rts.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Disk mount sessions: a session that does not exist has no state, and a session needs its source named.
 */
class DiskMountRecoveryFacadeJobTest {

    @Test
    void answersNoStateForAnUnknownSessionAndRefusesASessionWithoutSource() throws Exception {
        HttpClient session = RunningProduct.admin();
        String state = call(session, "DiskMountRecoveryManagement", "getState", "[\"no-such-session\"]");
        assertTrue(state.contains("\"type\":\"rpc\"") && !state.contains("\"result\""), state);
        String create = call(session, "DiskMountRecoveryManagement", "createSession", "[{\"hvType\":\"VMWARE\",\"id\":1,\"spId\":1}]");
        assertTrue(create.contains("\"type\":\"exception\"") && create.contains("common.error.empty.value"), create);
        String backup = call(session, "DiskMountRecoveryManagement", "createSession", "[{\"hvType\":\"VMWARE\",\"type\":\"BACKUP_OBJECT\",\"id\":1,\"spId\":1}]");
        assertTrue(backup.contains("\"type\":\"exception\"") && !backup.contains("common.error.empty.value") && !backup.contains("JsonSyntax"), backup);
    }
}
