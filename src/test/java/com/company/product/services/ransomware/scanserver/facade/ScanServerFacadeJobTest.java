package com.company.product.services.ransomware.scanserver.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * A scan server is added with its own credential, found in the list, changed and removed.
 */
class ScanServerFacadeJobTest {

    private static final String LIST = "[{\"filter\":{\"start\":0,\"count\":100}}]";

    @Test
    void scanServerIsAddedChangedAndRemoved() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ScanServerManagement", "save", "[{\"name\":\"hJ4 scan server\",\"host\":\"10.0.0.77\",\"platform\":\"WINDOWS\","
            + "\"loadFactor\":2,\"credential\":{\"type\":\"PASSWORD\",\"username\":\"scanner\",\"password\":\"secret\"}}]");
        long id = JsonParser.parseString(answer).getAsJsonObject().get("result").getAsLong();
        assertTrue(call(session, "ScanServerManagement", "list", LIST).contains("\"hJ4 scan server\""));
        assertTrue(call(session, "ScanServerManagement", "hasScanServers", "null").contains("\"result\":true"));
        call(session, "ScanServerManagement", "save", "[{\"id\":" + id + ",\"name\":\"hJ4 scan server 2\",\"host\":\"10.0.0.77\",\"platform\":\"WINDOWS\","
            + "\"loadFactor\":3,\"credential\":{\"type\":\"PASSWORD\",\"username\":\"scanner\",\"password\":\"$FAKE_PASSWORD$\"}}]");
        JsonObject server = JsonParser.parseString(call(session, "ScanServerManagement", "get", "[" + id + "]")).getAsJsonObject().getAsJsonObject("result");
        assertEquals("hJ4 scan server 2", server.get("name").getAsString(), server.toString());
        assertEquals(3, server.get("loadFactor").getAsInt());
        assertTrue(call(session, "ScanServerManagement", "canRemove", "[" + id + "]").contains("\"canProceed\":true"));
        assertTrue(call(session, "ScanServerManagement", "remove", "[" + id + "]").contains("\"type\":\"rpc\""));
        assertTrue(!call(session, "ScanServerManagement", "list", LIST).contains("hJ4 scan server"));
    }
}
