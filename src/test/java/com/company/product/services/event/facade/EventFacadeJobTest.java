package com.company.product.services.event.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The events of the product: list and count them, count the alarms, dismiss an alarm, remove them all (which each test does at its
 * end, leaving no sample alarm to the tests that follow).
 */
class EventFacadeJobTest {

    private static final String ALL = "[{\"filter\":{\"start\":0,\"count\":1000},\"loadTotalCount\":true}]";

    @Test
    void sampleEventsAreListedCountedAndRemoved() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "EventManagement", "createSampleEvents", "null").contains("\"type\":\"rpc\""));
        JsonObject list = result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject();
        JsonArray items = list.getAsJsonArray("items");
        assertTrue(items.size() > 0, list.toString());
        int count = result(call(session, "EventManagement", "getNumberEvents", ALL)).getAsJsonObject().get("count").getAsInt();
        assertEquals(list.get("total").getAsInt(), count);
        JsonObject alarms = result(call(session, "EventManagement", "getCountByAlarmSeverity", "null")).getAsJsonObject();
        assertTrue(alarms.get("error").getAsInt() > 0 && alarms.get("info").getAsInt() == 0, alarms.toString());
        assertTrue(call(session, "EventManagement", "removeAllEvents", "null").contains("\"type\":\"rpc\""));
        assertEquals(0, result(call(session, "EventManagement", "getCountByAlarmSeverity", "null")).getAsJsonObject().get("error").getAsInt());
    }

    @Test
    void alarmIsDismissed() throws Exception {
        HttpClient session = RunningProduct.admin();
        call(session, "EventManagement", "createSampleEvents", "null");
        JsonObject alarm = null;
        for (JsonElement item : result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject().getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("dismissible").getAsBoolean() && !item.getAsJsonObject().get("dismissed").getAsBoolean()) {
                alarm = item.getAsJsonObject();
            }
        }
        assertTrue(alarm != null);
        long id = alarm.get("id").getAsLong();
        assertTrue(call(session, "EventManagement", "dismissEvent", "[" + id + "]").contains("\"type\":\"rpc\""));
        for (JsonElement item : result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject().getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("id").getAsLong() == id) {
                assertTrue(item.getAsJsonObject().get("dismissed").getAsBoolean(), item.toString());
            }
        }
        call(session, "EventManagement", "removeAllEvents", "null");
    }

    @Test
    void eventsAreExportedWithTheirTexts() throws Exception {
        HttpClient session = RunningProduct.admin();
        call(session, "EventManagement", "createSampleEvents", "null");
        boolean titled = false;
        for (JsonElement item : result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject().getAsJsonArray("items")) {
            titled |= "Product update scheduled".equals(item.getAsJsonObject().get("title").getAsString());
        }
        assertTrue(titled);
        String file = call(session, "EventManagement", "exportEvents", "null");
        assertTrue(file.contains("Product update scheduled") && !file.contains("Illegal pattern component"), file);
        call(session, "EventManagement", "removeAllEvents", "null");
        String failed = call(RunningProduct.start(), "AuthenticationManagement", "login", "[\"admin\",\"wrong\",false]");
        assertTrue(failed.contains("The user name or password is wrong"), failed);
    }

    private static JsonElement result(String answer) {
        JsonElement result = JsonParser.parseString(answer).getAsJsonObject().get("result");
        assertTrue(result != null && !result.isJsonNull(), answer);
        return result;
    }
}
