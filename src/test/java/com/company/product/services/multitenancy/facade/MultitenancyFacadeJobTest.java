package com.company.product.services.multitenancy.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of MultitenancyManagement through the router, as the browser does them.
 */
class MultitenancyFacadeJobTest {

    private static final String FIRST_PAGE = "{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}";

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "MultitenancyManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "MultitenancyManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    /**
     * The item of the array whose field has the value, or null.
     */
    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().has(field) && value.equals(item.getAsJsonObject().get(field).getAsString())) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void createsFindsAndRemovesATenantLabel() throws Exception {
        long id = result("saveTenantLabel", "[{\"name\":\"Gold customers\"}]").getAsLong();
        assertEquals(id, find(result("getTenantLabels", "[\"gold\"]").getAsJsonArray(), "name", "Gold customers").get("id").getAsLong());
        assertTrue(find(result("getALlTenantLabels", "null").getAsJsonObject().getAsJsonArray("children"), "name", "Gold customers") != null);
        result("removeTenantLabel", "[" + id + "]");
        assertEquals(null, find(result("getALlTenantLabels", "null").getAsJsonObject().getAsJsonArray("children"), "name", "Gold customers"));
    }

    @Test
    void reordersAndRenamesLabels() throws Exception {
        long first = result("saveTenantLabel", "[{\"name\":\"Alpha\",\"position\":0}]").getAsLong();
        long second = result("saveTenantLabel", "[{\"name\":\"Beta\",\"position\":1}]").getAsLong();
        result("saveTenantLabels", "[{\"labelDtos\":[{\"id\":" + first + ",\"name\":\"Alpha\",\"position\":1},"
            + "{\"id\":" + second + ",\"name\":\"Beta two\",\"position\":0}]}]");
        JsonArray labels = result("getALlTenantLabels", "null").getAsJsonObject().getAsJsonArray("children");
        assertEquals(0, find(labels, "name", "Beta two").get("position").getAsInt(), labels.toString());
        assertEquals(1, find(labels, "name", "Alpha").get("position").getAsInt(), labels.toString());
        result("removeTenantLabel", "[" + first + "]");
        result("removeTenantLabel", "[" + second + "]");
    }

    @Test
    void aNewLabelGoesAfterTheOthersOnceOneIsRemoved() throws Exception {
        long first = result("saveTenantLabel", "[{\"name\":\"Silver\"}]").getAsLong();
        long second = result("saveTenantLabel", "[{\"name\":\"Bronze\"}]").getAsLong();
        result("removeTenantLabel", "[" + first + "]");
        long third = result("saveTenantLabel", "[{\"name\":\"Copper\"}]").getAsLong();
        JsonArray labels = result("getALlTenantLabels", "null").getAsJsonObject().getAsJsonArray("children");
        assertTrue(find(labels, "name", "Copper").get("position").getAsInt() > find(labels, "name", "Bronze").get("position").getAsInt(),
            labels.toString());
        result("removeTenantLabel", "[" + second + "]");
        result("removeTenantLabel", "[" + third + "]");
    }

    @Test
    void markingTheWizardOfAnUnknownTenantCompletedFails() throws Exception {
        refusal("markSetupWizardCompleted", "[\"00000000-0000-0000-0000-000000000000\"]");
    }

    @Test
    void listsNoTenantsAndRefusesCreatingOneWithoutTheLicense() throws Exception {
        assertEquals(0, result("getTenants", "[" + FIRST_PAGE + "]").getAsJsonObject().get("totalCount").getAsInt());
        assertEquals(0, result("getTenantsShort", "[" + FIRST_PAGE + "]").getAsJsonObject().get("totalCount").getAsInt());
        String request = "[{\"tenantInfoDto\":{\"tenant\":{\"name\":\"Acme\",\"enabled\":true,\"email\":\"it@acme.example\"},"
            + "\"tenantInventory\":{\"nodes\":{}},\"repositories\":[],\"users\":[],\"transporters\":[]}}]";
        assertEquals("This action is not allowed by the current license", refusal("validateTenantInfo", request));
        assertEquals("This action is not allowed by the current license", refusal("save", request));
    }

    @Test
    void offersTheBuiltInRoleOfRemoteTenantUsers() throws Exception {
        JsonArray roles = JsonParser.parseString(RunningProduct.call(session, "RoleManagement", "getRoleByType", "[\"REMOTE_TENANT\"]"))
            .getAsJsonObject().getAsJsonArray("result");
        assertEquals(1, roles.size(), roles.toString());
        assertEquals("REMOTE_TENANT", roles.get(0).getAsJsonObject().get("roleType").getAsString());
    }
}
