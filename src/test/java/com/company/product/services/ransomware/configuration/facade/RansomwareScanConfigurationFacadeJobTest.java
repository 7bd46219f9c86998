package com.company.product.services.ransomware.configuration.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The ransomware scan configuration is saved, read back and changed, and read disabled once the last scan server goes.
 */
class RansomwareScanConfigurationFacadeJobTest {

    @Test
    void configurationIsSavedAndChanged() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "RansomwareScanConfigurationManagement", "save", "[{\"state\":\"ACTIVE\",\"scanMode\":\"SCAN_ALL_UNSCANNED\","
            + "\"scanMethod\":\"ANTIVIRUS_SCAN\",\"scanTimeOut\":30,\"triggerType\":\"SCAN_AFTER_BACKUP\",\"autoRetryFailedSavepoints\":2,\"retryInterval\":5}]");
        long id = JsonParser.parseString(answer).getAsJsonObject().get("result").getAsLong();
        JsonObject saved = read(session);
        assertEquals(id, saved.get("id").getAsLong());
        assertEquals("SCAN_AFTER_BACKUP", saved.get("triggerType").getAsString());
        assertEquals(30, saved.get("scanTimeOut").getAsInt());
        call(session, "RansomwareScanConfigurationManagement", "save", "[{\"id\":" + id + ",\"state\":\"ACTIVE\",\"scanMode\":\"SCAN_ALL_UNSCANNED\","
            + "\"scanMethod\":\"ANTIVIRUS_SCAN\",\"scanTimeOut\":45,\"triggerType\":\"SCAN_ON_DEMAND\",\"autoRetryFailedSavepoints\":1,\"retryInterval\":10}]");
        JsonObject changed = read(session);
        assertEquals(id, changed.get("id").getAsLong());
        assertEquals("SCAN_ON_DEMAND", changed.get("triggerType").getAsString());
        assertEquals(45, changed.get("scanTimeOut").getAsInt());
        answer = call(session, "ScanServerManagement", "save", "[{\"name\":\"Facade last scan server\",\"host\":\"localhost\",\"platform\":\"WINDOWS\","
            + "\"loadFactor\":2,\"credential\":{\"type\":\"PASSWORD\",\"username\":\"scanner\",\"password\":\"secret\"}}]");
        call(session, "ScanServerManagement", "remove", "[" + JsonParser.parseString(answer).getAsJsonObject().get("result").getAsLong() + "]");
        assertEquals("DISABLED", read(session).get("state").getAsString());
    }

    private static JsonObject read(HttpClient session) throws Exception {
        String answer = call(session, "RansomwareScanConfigurationManagement", "get", "null");
        JsonObject result = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result");
        assertTrue(result != null && result.has("id"), answer);
        return result;
    }
}
