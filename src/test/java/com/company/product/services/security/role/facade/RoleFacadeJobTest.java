package com.company.product.services.security.role.facade;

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
 * The jobs of RoleManagement through the router, as the browser does them.
 */
class RoleFacadeJobTest {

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
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "RoleManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "RoleManagement", method, data)).getAsJsonObject();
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
    void listsTheBuiltInRoles() throws Exception {
        JsonArray roles = result("listRoles", "[" + FIRST_PAGE + "]").getAsJsonObject().getAsJsonArray("children");
        JsonObject administrator = find(roles, "name", "Administrator");
        assertTrue(administrator.get("numberUsers").getAsInt() >= 1, roles.toString());
        JsonArray forFilter = result("getRolesForUserFilter", "null").getAsJsonArray();
        assertEquals(roles.size(), forFilter.size(), forFilter.toString());
    }

    @Test
    void readsARoleAndItsPermissions() throws Exception {
        JsonObject role = result("getRole", "[1]").getAsJsonObject();
        assertEquals("Administrator", role.get("name").getAsString());
        assertTrue(result("getRolePermission", "[1]").getAsJsonObject().toString().contains("PERMISSION"));
        assertTrue(result("getNumberUsersLogged", "[1]").getAsLong() >= 1);
    }

    @Test
    void readsTheRolesOfTheMasterTenantAndWhatAnActionOnOneTouches() throws Exception {
        JsonArray roles = result("getRoles", "[null,\"MASTER\",false]").getAsJsonArray();
        assertTrue(find(roles, "name", "Administrator") != null, roles.toString());
        assertEquals(roles.size(), roles.asList().stream().map(role -> role.getAsJsonObject().get("id")).distinct().count(), roles.toString());
        JsonArray others = result("getRolesWithPermissionFilter", "[{\"roleId\":1,\"tenantType\":\"MASTER\"}]").getAsJsonArray();
        assertEquals(null, find(others, "id", "1"), others.toString());
        JsonObject info = result("getRoleInfoAction", "[{\"id\":1,\"tenantType\":\"MASTER\"}]").getAsJsonObject();
        assertTrue(info.get("numberUsers").getAsInt() >= 1, info.toString());
        assertTrue(result("getRoleByType", "[\"REMOTE_TENANT\"]").isJsonArray());
    }

    @Test
    void creatingARoleIsRefusedWithoutTheLicense() throws Exception {
        assertEquals("common.action.not.licensed", refusal("createRole", "[{\"name\":\"Operators\",\"permissions\":[\"PERMISSION_USER\"]}]"));
        assertEquals("common.action.not.licensed", refusal("cloneRole", "[1,\"Copy\"]"));
    }
}
