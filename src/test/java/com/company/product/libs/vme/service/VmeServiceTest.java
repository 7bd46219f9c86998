package com.company.product.libs.vme.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.LocalHttpsServer;
import com.company.product.libs.LocalHttpsServer.Answer;
import com.company.product.libs.vme.exception.AccessForbiddenException;
import com.company.product.libs.vme.exception.AuthInvalidException;
import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.exception.VmeFailures;
import com.company.product.libs.vme.exception.VmeNotFoundException;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.VmeTaskExecutionResult.State;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

/**
 * The VME manager client against a local stand-in of its REST API: sign-in, paging, host selection, task states
 * and error mapping.
 */
class VmeServiceTest {

    private static String servers(int from, int count) {
        return IntStream.range(from, from + count).mapToObj(i -> "{\"id\":" + i + ",\"computeServerType\":{\"code\":\""
                + (i % 50 == 0 ? "mvmHypervisor" : "mvmLinuxVm") + "\"}}").collect(Collectors.joining(",", "{\"servers\":[", "]}"));
    }

    private static Answer answer(LocalHttpsServer.Request r) {
        String uri = r.uri();
        if (uri.startsWith("/oauth/token")) {
            return new Answer(200, "{\"access_token\":\"tok\"}");
        }
        if (uri.startsWith("/api/servers?")) {
            return new Answer(200, uri.contains("offset=0") ? servers(0, 100) : servers(100, 1));
        }
        if (uri.startsWith("/api/job-executions/")) {
            String status = List.of("", "Complete", "cancelled", "queued").get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)));
            return new Answer(200, "{\"jobExecution\":{\"status\":\"" + status + "\",\"process\":{\"output\":\"out\"}}}");
        }
        return switch (uri) {
            case "/api/license" -> new Answer(403, "forbidden");
            case "/api/instances/9" -> new Answer(404, "gone");
            case "/api/ping" -> new Answer(503, "starting");
            default -> new Answer(401, "expired");
        };
    }

    @Test
    void signsInThenPagesWithTheBearerToken() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer(VmeServiceTest::answer);
                VmeService service = new VmeService("127.0.0.1", server.port(), "admin", "p@ss", null)) {
            assertEquals("username=admin&password=p%40ss", server.requests.get(0).body());
            assertTrue(server.requests.get(0).uri().contains("grant_type=password"));
            List<ServerDto> hosts = service.listHypervisorHosts(3L);
            assertEquals(List.of(0L, 50L, 100L), hosts.stream().map(ServerDto::getId).toList());
            assertEquals("/api/servers?zoneId=3&max=100&offset=100", server.requests.get(2).uri());
            assertEquals("Bearer tok", server.requests.get(2).header("Authorization"));

            assertEquals(State.SUCCESS, service.getTaskExecution(1).getState());
            assertEquals(State.FAILED, service.getTaskExecution(2).getState());
            assertEquals(State.RUNNING, service.getTaskExecution(3).getState());
        }
    }

    @Test
    void errorAnswersMapToTheirExceptions() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer(VmeServiceTest::answer);
                VmeService service = new VmeService("127.0.0.1", server.port(), "admin", "p", null)) {
            assertThrows(AccessForbiddenException.class, service::getLicense);
            assertThrows(VmeNotFoundException.class, () -> service.getInstance(9L));
            HttpException unavailable = assertThrows(HttpException.class, service::getApplianceVersion);
            assertEquals(503, unavailable.getResponseCode());
            assertTrue(VmeFailures.isManagerUnavailable(new RuntimeException(unavailable)));
            assertFalse(VmeFailures.isManagerUnavailable(new HttpException(500, "bug")));
            assertThrows(AuthInvalidException.class, () -> service.getZone(1L));
        }
    }
}
