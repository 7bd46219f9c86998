package com.company.product.services.ransomware.scanserver.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerHelperService;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.scanserver.core.call.RegisterScanServerResponse;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.scanserver.core.call.UnRegisterScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.operations.ScanLogOperation;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

import org.junit.jupiter.api.Test;

/**
 * A scan server is added with its own credential, found in the list, changed and removed; the antivirus test of a scan server
 * looks for the configured antivirus services among those running there.
 */
class ScanServerFacadeJobTest {

    private static final String LIST = "[{\"filter\":{\"start\":0,\"count\":100}}]";

    @Test
    void scanServerIsAddedChangedAndRemoved() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ScanServerManagement", "save", "[{\"name\":\"Facade scan server\",\"host\":\"10.0.0.77\",\"platform\":\"WINDOWS\","
            + "\"loadFactor\":2,\"credential\":{\"type\":\"PASSWORD\",\"username\":\"scanner\",\"password\":\"secret\"}}]");
        long id = JsonParser.parseString(answer).getAsJsonObject().get("result").getAsLong();
        assertTrue(call(session, "ScanServerManagement", "list", LIST).contains("\"Facade scan server\""));
        assertTrue(call(session, "ScanServerManagement", "hasScanServers", "null").contains("\"result\":true"));
        call(session, "ScanServerManagement", "save", "[{\"id\":" + id + ",\"name\":\"Facade scan server 2\",\"host\":\"10.0.0.77\",\"platform\":\"WINDOWS\","
            + "\"loadFactor\":3,\"credential\":{\"type\":\"PASSWORD\",\"username\":\"scanner\",\"password\":\"$FAKE_PASSWORD$\"}}]");
        JsonObject server = JsonParser.parseString(call(session, "ScanServerManagement", "get", "[" + id + "]")).getAsJsonObject().getAsJsonObject("result");
        assertEquals("Facade scan server 2", server.get("name").getAsString(), server.toString());
        assertEquals(3, server.get("loadFactor").getAsInt());
        assertTrue(call(session, "ScanServerManagement", "canRemove", "[" + id + "]").contains("\"canProceed\":true"));
        assertTrue(call(session, "ScanServerManagement", "remove", "[" + id + "]").contains("\"type\":\"rpc\""));
        assertTrue(!call(session, "ScanServerManagement", "list", LIST).contains("Facade scan server"));
    }

    @Test
    void lastScanLeavingWithItsAgentFreesTheScanServer() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ScanServerManagement", "save", "[{\"name\":\"Facade released server\",\"host\":\"10.0.0.78\",\"platform\":\"WINDOWS\","
            + "\"loadFactor\":1,\"credential\":{\"type\":\"PASSWORD\",\"username\":\"scanner\",\"password\":\"secret\"}}]");
        long id = JsonParser.parseString(answer).getAsJsonObject().get("result").getAsLong();
        ScanServerService service = RunningProduct.context().getBean(ScanServerService.class);
        RegisterScanServerResponse again = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                // the scan's agent is no longer the holder's when the scan leaves
                RegisterScanServerResponse first = service.registerScanServerWithRetries(id, null, new ArrayList<>(), () -> true);
                service.unregisterScanServer(new UnRegisterScanServerRequest().setRegister(true).setScanServerId(id)
                    .setSessionUuid(first.getSessionUuid()).setAgentSessionUuid("agent-of-the-scan"));
                RegisterScanServerResponse next = service.registerScanServerWithRetries(id, null, new ArrayList<>(), () -> true);
                service.unregisterScanServer(new UnRegisterScanServerRequest().setRegister(true).setScanServerId(id).setSessionUuid(next.getSessionUuid()));
                return (T) next;
            }
        }.runAsMasterSystem();
        assertTrue(again.isSuccess(), String.valueOf(again.getReason()));
        call(session, "ScanServerManagement", "remove", "[" + id + "]");
    }

    @Test
    void infectedFileIsNamedAfterTheDiskThatHoldsIt() throws Exception {
        Map<String, String> disks = new LinkedHashMap<>();
        disks.put("/opt/scan/vol1", "system");
        disks.put("/opt/scan/vol10", "data");
        ScanDiskResponse response = new ScanDiskResponse().setAvName("ClamAV").setType(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED)
            .setDisks(disks).setScanLog("/opt/scan/vol10/home/eicar.com: Eicar-Signature FOUND");
        RansomwareScanLog log = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) RunningProduct.context().getBean(ScanLogOperation.class)
                    .createScanLog(ScanServerServiceConstants.SCAN_SERVER_DEFAULT, response, false);
            }
        }.runAsMasterSystem();
        assertEquals(List.of("data/home/eicar.com"), log.getInfectedFiles());
    }

    @Test
    void antivirusTestQueriesTheServicesOfTheScanServer() throws Exception {
        ApplicationContext context = RunningProduct.context();
        HostInfo host = new HostInfo("127.0.0.1", "scanner", "secret", HostInfo.OS_TYPE.WINDOWS);
        host.setKey(new byte[32]);
        TestAntivirusAvailableResponse response = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                context.getBean(EphemeralDataService.class).store("ITEM_RECOVERY_SERVICE", "scan-session",
                    new AgentSessionContext("scan-session").setHostInfo(host).setWindows(true));
                return (T) context.getBean(ScanServerHelperService.class).testAntivirusAvailable("scan-session", null);
            }
        }.runAsMasterSystem();
        // the emulated scan server runs no antivirus service
        assertEquals(ScanServerServiceConstants.REASON.ANTIVIRUS_NOT_RUN.getDescription(), response.getReason());
        assertEquals("scan-session", response.getAgentSessionUuid());
    }
}
