package com.company.product.services.security.role.facade;

import static com.company.product.bootstrap.BackupJobRun.runAs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.security.role.core.RoleService;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.DeleteRoleRequest;
import com.company.product.services.security.role.core.call.UpdateRoleRequest;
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
        assertEquals("This action is not allowed by the current license", refusal("createRole", "[{\"name\":\"Operators\",\"permissions\":[\"PERMISSION_USER\"]}]"));
        assertEquals("This action is not allowed by the current license", refusal("cloneRole", "[1,\"Copy\"]"));
    }

    @Test
    void theLoggedInUsersOfAChangedRoleAreToldTheirPermissionsChanged() throws Exception {
        // the role is changed behind the licence check, as the facade would
        RoleService roles = RunningProduct.context().getBean(RoleService.class);
        String[] permissions = {"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_VIEW_PROFILE"};
        long[] roleId = new long[1];
        runAs(() -> roleId[0] = roles.create((CreateRoleRequest) new CreateRoleRequest().setName("Night shift").setMasterTenant(true).setPermissions(permissions)));
        RunningProduct.call(session, "UserManagement", "createLocalUser",
            "[{\"username\":\"operator7\",\"name\":\"operator7\",\"password\":\"Secret#123\",\"email\":\"op7@example.com\",\"roleId\":" + roleId[0] + "}]");
        JsonArray users = JsonParser.parseString(RunningProduct.call(session, "UserManagement", "listUsers", "[" + FIRST_PAGE + "]")).getAsJsonObject()
            .getAsJsonObject("result").getAsJsonArray("children");
        String id = find(users, "name", "operator7").get("id").getAsString();
        HttpClient own = RunningProduct.start();
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "login", "[\"operator7\",\"Secret#123\",false]").contains("\"result\":true"));
        String status = "[" + id + "]";
        assertTrue(RunningProduct.call(own, "UserManagement", "getPermissionAndStatusUser", status).contains("\"permissionChange\":false"));
        runAs(() -> roles.update((UpdateRoleRequest) new UpdateRoleRequest().setId(roleId[0]).setPermissionsChanged(true).setName("Night shift")
            .setMasterTenant(true).setPermissions(new String[] {permissions[0], permissions[1], "PERMISSION_VIEW_LICENSE_INFO"})));
        assertTrue(RunningProduct.call(own, "UserManagement", "getPermissionAndStatusUser", status).contains("\"permissionChange\":true"));
        runAs(() -> roles.changeNewRoleForUsers(roleId[0], 1L));
        assertTrue(RunningProduct.call(own, "UserManagement", "getPermissionAndStatusUser", status).contains("\"permissionChange\":true"));
        RunningProduct.call(session, "UserManagement", "deleteUsers", "[[" + id + "]]");
        runAs(() -> roles.deleteRole(new DeleteRoleRequest().setOldRoleId(roleId[0]).setNewRoleId(1L)));
    }
}
