package com.company.product.libs.vcloud.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.libs.LocalHttpsServer;
import com.company.product.libs.LocalHttpsServer.Answer;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/**
 * The vCloud Director client against a local stand-in: session sign-in, vApp lookup and sign-out.
 */
class VcloudServiceTest {

    @Test
    void signsInLooksUpTheVappAndSignsOut() throws Exception {
        String[] base = new String[1];
        try (LocalHttpsServer server = new LocalHttpsServer(r -> {
            if (r.uri().equals("/api/sessions")) {
                return new Answer(200, "{}", "x-vcloud-authorization", "sess");
            }
            if (r.uri().contains("urn:vcloud:vapp:v1")) {
                return new Answer(200, "{\"record\":[{\"name\":\"app\",\"href\":\"" + base[0] + "/api/vApp/vapp-v1\"}]}");
            }
            if (r.uri().contains("filter=")) {
                return new Answer(200, "{\"record\":[]}");
            }
            if (r.uri().equals("/api/vApp/vapp-v1")) {
                return new Answer(200, "{\"id\":\"urn:vcloud:vapp:v1\",\"status\":4,\"deployed\":true,"
                        + "\"children\":{\"vm\":[{\"name\":\"vm1\",\"status\":4}]}}");
            }
            return new Answer(204, "");
        })) {
            base[0] = "https://127.0.0.1:" + server.port();
            VcloudService service = new VcloudService("127.0.0.1", server.port(), "System", "admin", "pw");
            assertEquals("Basic " + Base64.getEncoder().encodeToString("admin@System:pw".getBytes(StandardCharsets.UTF_8)),
                    server.requests.get(0).header("Authorization"));

            VAppRecord record = service.getVappByUuid("v1");
            assertEquals("sess", server.requests.get(1).header("x-vcloud-authorization"));
            VAppDetails details = service.getVAppDetails(record);
            assertEquals(4, details.getStatus());
            assertEquals(true, details.getDeployed());
            assertEquals("vm1", details.getVms().get(0).getName());
            assertThrows(IOException.class, () -> service.getVappByUuid("missing"));

            service.close();
            LocalHttpsServer.Request last = server.requests.get(server.requests.size() - 1);
            assertEquals("DELETE", last.method());
            assertEquals("/api/session", last.uri());
        }
    }

    @Test
    void aRejectedSignInFails() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer(r -> new Answer(401, "{\"message\":\"bad\"}"))) {
            assertThrows(IOException.class, () -> new VcloudService("127.0.0.1", server.port(), "org", "u", "p"));
        }
    }
}
