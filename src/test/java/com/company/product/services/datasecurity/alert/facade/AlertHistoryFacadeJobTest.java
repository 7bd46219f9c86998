package com.company.product.services.datasecurity.alert.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The history of VMware alerts is read: on a new installation no alert was raised.
 */
class AlertHistoryFacadeJobTest {

    @Test
    void historyIsRead() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "AlertHistoryManagement", "listAlertHistory",
                "[{\"filter\":{\"start\":0,\"count\":50},\"loadTotalCount\":true,\"hvType\":\"VMWARE\"}]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"totalCount\":0"), answer);
        answer = call(session, "AlertHistoryManagement", "getAlertHistorySummary", "[\"VMWARE\"]");
        assertTrue(answer.contains("\"total\":0") && answer.contains("\"error\":0"), answer);
        answer = call(session, "AlertHistoryManagement", "dismissAlertHistory", "[[\"12345\"],\"VMWARE\"]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
    }
}
