package com.company.product.services.datasecurity.threat.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The threats page: no threat and no scanned backup on a new installation, and the infection history has dated points with no infection.
 */
class ThreatFacadeJobTest {

    @Test
    void threatsAndStatisticsOfANewInstallation() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ThreatManagement", "listThreats", "[{\"filter\":{\"start\":0,\"count\":100}}]");
        assertTrue(answer.contains("\"result\":{\"children\":[],\"totalCount\":0}"), answer);
        JsonObject statistic = result(call(session, "ThreatManagement", "getThreatStatisticData", "null")).getAsJsonObject();
        assertEquals(0, statistic.get("infectedCount").getAsInt(), statistic.toString());
        assertEquals(0, statistic.get("totalIssues").getAsInt(), statistic.toString());
        JsonObject scans = result(call(session, "ThreatManagement", "getScanStatusStatisticData", "null")).getAsJsonObject();
        assertEquals(0, scans.get("scannedCount").getAsInt(), scans.toString());
        JsonArray month = result(call(session, "ThreatManagement", "getInfectedStatisticData", "[\"LAST_MONTH\"]")).getAsJsonArray();
        assertTrue(month.size() > 1, month.toString());
        assertEquals(0, month.get(0).getAsJsonObject().get("infectedCount").getAsInt());
        assertTrue(month.get(0).getAsJsonObject().get("date").getAsString().matches("\\d{4}-\\d{2}-\\d{2}"), month.toString());
    }

    private static com.google.gson.JsonElement result(String answer) {
        com.google.gson.JsonElement result = JsonParser.parseString(answer).getAsJsonObject().get("result");
        assertTrue(result != null && !result.isJsonNull(), answer);
        return result;
    }
}
