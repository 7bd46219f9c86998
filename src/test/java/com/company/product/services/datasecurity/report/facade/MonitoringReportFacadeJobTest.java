package com.company.product.services.datasecurity.report.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportPdfRequestDto;
import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * A monitoring report is created, found in the list, read, renamed, exported in each offered type and removed.
 */
class MonitoringReportFacadeJobTest {

    private static final String LIST = "[{\"filter\":{\"start\":0,\"count\":100},\"loadTotalCount\":true,\"hvType\":\"VMWARE\"}]";

    @Test
    void reportIsCreatedRenamedAndRemoved() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "MonitoringReportManagement", "save", "[{\"name\":\"Facade report\",\"description\":\"weekly\",\"hvType\":\"VMWARE\","
            + "\"type\":\"VM\",\"dateType\":\"LAST_7_DAYS\",\"isSentMail\":false,\"objects\":[],\"containers\":[],\"excludedVid\":[]}]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        JsonObject listed = find(session, "Facade report");
        String vid = listed.get("vid").getAsString();
        JsonObject report = JsonParser.parseString(call(session, "MonitoringReportManagement", "get", "[\"" + vid + "\",\"VMWARE\"]"))
            .getAsJsonObject().getAsJsonObject("result");
        assertEquals("weekly", report.get("description").getAsString(), report.toString());
        assertEquals("LAST_7_DAYS", report.get("dateType").getAsString());
        call(session, "MonitoringReportManagement", "rename", "[{\"vid\":\"" + vid + "\",\"hvType\":\"VMWARE\",\"name\":\"Facade report renamed\"}]");
        assertEquals(vid, find(session, "Facade report renamed").get("vid").getAsString());
        for (MonitoringReportPdfRequestDto.EXPORT_TYPE type : MonitoringReportPdfRequestDto.EXPORT_TYPE.values()) {
            String file = call(session, "MonitoringReportManagement", "createReport", "[{\"vid\":\"" + vid + "\",\"hvType\":\"VMWARE\",\"exportType\":\""
                + type + "\",\"clientTimeOffsetToUtc\":0}]");
            assertTrue(!file.isEmpty() && !file.contains("\"type\":\"exception\""), type + ": " + file);
        }
        assertTrue(call(session, "MonitoringReportManagement", "delete", "[[\"" + vid + "\"],\"VMWARE\"]").contains("\"type\":\"rpc\""));
        assertTrue(!call(session, "MonitoringReportManagement", "list", LIST).contains("Facade report"));
    }

    private static JsonObject find(HttpClient session, String name) throws Exception {
        String answer = call(session, "MonitoringReportManagement", "list", LIST);
        for (JsonElement item : JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("children")) {
            if (name.equals(item.getAsJsonObject().get("name").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError(name + " is not listed: " + answer);
    }
}
