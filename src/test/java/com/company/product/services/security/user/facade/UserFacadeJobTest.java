package com.company.product.services.security.user.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * The jobs of UserManagement through the router, as the browser does them.
 */
class UserFacadeJobTest {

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
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "UserManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "UserManagement", method, data)).getAsJsonObject();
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

    private static JsonObject listed(String name) throws Exception {
        return find(result("listUsers", "[" + FIRST_PAGE + "]").getAsJsonObject().getAsJsonArray("children"), "name", name);
    }

    @Test
    void createsChangesAndDeletesALocalUser() throws Exception {
        assertFalse(result("isUsernameExist", "[\"operator1\",null]").getAsBoolean());
        result("createLocalUser", "[{\"username\":\"operator1\",\"name\":\"operator1\",\"password\":\"Secret#123\",\"email\":\"op1@example.com\",\"roleId\":1}]");
        assertTrue(result("isUsernameExist", "[\"operator1\",null]").getAsBoolean());
        long id = listed("operator1").get("id").getAsLong();
        JsonObject user = result("getUser", "[" + id + "]").getAsJsonObject();
        assertEquals("op1@example.com", user.get("email").getAsString());
        user.addProperty("description", "night shift");
        result("updateLocalUser", "[" + user + "]");
        assertEquals("night shift", result("getUser", "[" + id + "]").getAsJsonObject().get("description").getAsString());
        result("deleteUsers", "[[" + id + "]]");
        assertEquals(null, listed("operator1"));
    }

    @Test
    void disablesAndEnablesAUser() throws Exception {
        result("createLocalUser", "[{\"username\":\"operator2\",\"name\":\"operator2\",\"password\":\"Secret#123\",\"email\":\"op2@example.com\",\"roleId\":1}]");
        long id = listed("operator2").get("id").getAsLong();
        String login = "[\"operator2\",\"Secret#123\",false]";
        HttpClient own = RunningProduct.start();
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "login", login).contains("\"result\":true"));
        result("disableUsers", "[[" + id + "]]");
        assertTrue(listed("operator2").get("disabled").getAsBoolean());
        // the session of the disabled user is logged out on its next request
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "isLogged", "null").contains("\"result\":false"));
        assertTrue(RunningProduct.call(RunningProduct.start(), "AuthenticationManagement", "login", login).contains("\"type\":\"exception\""));
        result("enableUsers", "[[" + id + "]]");
        assertFalse(listed("operator2").get("disabled").getAsBoolean());
        assertTrue(RunningProduct.call(RunningProduct.start(), "AuthenticationManagement", "login", login).contains("\"result\":true"));
        result("deleteUsers", "[[" + id + "]]");
    }

    @Test
    void aUserChangesOwnProfileAndPassword() throws Exception {
        result("createLocalUser", "[{\"username\":\"operator3\",\"name\":\"operator3\",\"password\":\"Secret#123\",\"email\":\"op3@example.com\",\"roleId\":1}]");
        long id = listed("operator3").get("id").getAsLong();
        HttpClient own = RunningProduct.start();
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "login", "[\"operator3\",\"Secret#123\",false]").contains("\"result\":true"));
        String profile = "[{\"id\":" + id + ",\"name\":\"operator3\",\"email\":\"op3@new.example\"}]";
        assertTrue(RunningProduct.call(own, "UserManagement", "changeLocalUserProfile", profile).contains("\"type\":\"rpc\""));
        String password = "[{\"id\":" + id + ",\"currentPassword\":\"Secret#123\",\"newPassword\":\"Other#456\"}]";
        assertTrue(RunningProduct.call(own, "UserManagement", "changeLocalUserPassword", password).contains("\"type\":\"rpc\""));
        assertEquals("op3@new.example", result("getUser", "[" + id + "]").getAsJsonObject().get("email").getAsString());
        assertTrue(result("isEmailExist", "[\"someone\",\"op3@new.example\",null]").getAsBoolean());
        HttpClient again = RunningProduct.start();
        assertTrue(RunningProduct.call(again, "AuthenticationManagement", "login", "[\"operator3\",\"Other#456\",false]").contains("\"result\":true"));
    }

    @Test
    void readsPermissionsAndTwoFactorState() throws Exception {
        assertFalse(result("getPermissionAndStatusUser", "[1]").getAsJsonObject().get("deActive").getAsBoolean());
        assertFalse(result("checkForcedLogoutBeforeAndReset", "[1]").getAsBoolean());
        assertFalse(result("isTwoFaAlreadyApplied", "null").getAsBoolean());
        assertTrue(result("isEmailExist", "[\"other\",\"op9@example.com\",null]").isJsonPrimitive());
        assertEquals("This action is not allowed by the current license", refusal("enableTwoFa", "[true,[1]]"));
        assertEquals("This action is not allowed by the current license", refusal("assignRoleForUsers", "[3,[1]]"));
        assertEquals(0, result("getPairingKey", "null").getAsJsonObject().size());
    }
}
