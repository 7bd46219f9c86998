package com.company.product.services.directconnect.active.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Active direct connect through the router: without a licence that allows calls to the director, its jobs are refused.
 */
class ActiveDirectConnectFacadeJobTest {

    @Test
    void directConnectIsRefusedWithoutALicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "ActiveDirectConnectManagement", "getListeningPort", "null").contains("This action is not allowed by the current license"));
        String answer = call(session, "ActiveDirectConnectManagement", "prepareDownload",
            "[{\"userId\":1,\"ipAddress\":\"director.local\",\"port\":4443,\"enable\":true},false]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
    }
}
