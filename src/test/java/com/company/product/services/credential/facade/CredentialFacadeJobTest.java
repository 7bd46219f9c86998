package com.company.product.services.credential.facade;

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
 * The jobs of CredentialManagement through the router, as the browser does them.
 */
class CredentialFacadeJobTest {

    private static final String FIRST_PAGE = "{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}";

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    @Test
    void createsAPrivateKeyCredentialFromAnUploadedKey() throws Exception {
        // as long as the facade accepts: an RSA key in PEM
        String key = "-----BEGIN RSA PRIVATE KEY-----\n" + "MIIJKAIBAAKCAgEAx".repeat(230) + "\n-----END RSA PRIVATE KEY-----\n";
        String answer = RunningProduct.upload(session, "CredentialManagement", "createOrUpdate",
            "[{\"type\":\"PRIVATE_KEY\",\"username\":\"root\",\"description\":\"deploy key\"}]", "id_deploy", key.getBytes());
        JsonObject parsed = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals("rpc", parsed.get("type").getAsString(), answer);
        long id = parsed.get("result").getAsLong();
        JsonObject listed = find(result("list", "[" + FIRST_PAGE + "]").getAsJsonObject().getAsJsonArray("children"), "id", String.valueOf(id));
        assertEquals("id_deploy", listed.get("privateKeyFileName").getAsString(), listed.toString());
        result("remove", "[" + id + "]");
    }

    @Test
    void aPrivateKeyCredentialNeedsItsKeyFile() throws Exception {
        assertTrue(refusal("createOrUpdate", "[{\"type\":\"PRIVATE_KEY\",\"username\":\"root\",\"description\":\"no key\"},null]")
            .contains("common.error.empty.value"));
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "CredentialManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "CredentialManagement", method, data)).getAsJsonObject();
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
    void createsChangesAndRemovesACredential() throws Exception {
        long id = result("createOrUpdate", "[{\"type\":\"PASSWORD\",\"username\":\"jobtest\",\"password\":\"secret\",\"description\":\"first\"},null]").getAsLong();
        JsonObject listed = find(result("list", "[" + FIRST_PAGE + "]").getAsJsonObject().getAsJsonArray("children"), "id", String.valueOf(id));
        assertEquals("jobtest", listed.get("username").getAsString());
        assertTrue(result("canEdit", "[" + id + "]").getAsJsonObject().get("canProceed").getAsBoolean());
        result("createOrUpdate", "[{\"id\":" + id + ",\"type\":\"PASSWORD\",\"username\":\"jobtest\",\"password\":\"$FAKE_PASSWORD$\",\"description\":\"second\"},null]");
        listed = find(result("list", "[" + FIRST_PAGE + "]").getAsJsonObject().getAsJsonArray("children"), "id", String.valueOf(id));
        assertEquals("second", listed.get("description").getAsString());
        assertTrue(result("canRemove", "[" + id + "]").getAsJsonObject().get("canProceed").getAsBoolean());
        result("remove", "[" + id + "]");
        assertEquals(null, find(result("list", "[" + FIRST_PAGE + "]").getAsJsonObject().getAsJsonArray("children"), "id", String.valueOf(id)));
    }
}
