package com.company.product.hypervisors.vme.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.hypervisors.vme.constants.VmeTargetVmNameRules;
import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.exception.VmeConnectionTimeoutException;
import com.company.product.libs.vme.model.ServerDto;
import java.net.ConnectException;
import org.junit.jupiter.api.Test;

/**
 * VME rules that discovery and recovery decide on: supported manager versions, online hosts, unreachable managers
 * and target VM names.
 */
class VmeUtilsTest {

    private static ServerDto server(String powerState, String status) {
        ServerDto server = new ServerDto();
        server.setPowerState(powerState);
        server.setStatus(status);
        return server;
    }

    @Test
    void onlyParseableVersionsOutsideTheRangeAreRejected() {
        assertTrue(VmeUtils.isBelowMinimumSupportedVersion("8.0.2"));
        assertFalse(VmeUtils.isBelowMinimumSupportedVersion(" V8.0.3-beta"));
        assertFalse(VmeUtils.isBelowMinimumSupportedVersion(VmeUtils.VERSION_UNKNOWN));
        assertFalse(VmeUtils.isAboveMaximumSupportedVersion("9.0.2"));
        assertTrue(VmeUtils.isAboveMaximumSupportedVersion("9.1"));
        assertTrue(VmeUtils.isAboveMaximumSupportedVersion("10.0.0"));
        assertFalse(VmeUtils.isAboveMaximumSupportedVersion(null));
    }

    @Test
    void aHostIsOnlineWhenPoweredOnAndProvisioned() {
        assertTrue(VmeUtils.isHostExpectedOnline(server("ON", " ")));
        assertTrue(VmeUtils.isHostExpectedOnline(server("running", "Provisioned")));
        assertFalse(VmeUtils.isHostExpectedOnline(server("on", "failed")));
        assertFalse(VmeUtils.isHostExpectedOnline(server("off", null)));
        assertFalse(VmeUtils.isHostExpectedOnline(null));
    }

    @Test
    void connectionFailuresTimeoutsAndGatewayErrorsMeanTheManagerIsUnavailable() {
        assertTrue(VmeUtils.isManagerUnreachable(new RuntimeException(new ConnectException())));
        assertTrue(VmeUtils.isManagerUnreachable(new VmeConnectionTimeoutException("slow", new IllegalStateException())));
        assertFalse(VmeUtils.isManagerUnreachable(new HttpException(503, "busy")));
        assertTrue(VmeUtils.isManagerUnavailable(new HttpException(503, "busy")));
        assertFalse(VmeUtils.isManagerUnavailable(new HttpException(400, "bad")));
        assertFalse(VmeUtils.isManagerUnavailable(null));
    }

    @Test
    void targetVmNamesRejectShellAndPathCharacters() {
        assertTrue(VmeTargetVmNameRules.isSupported(" web 01 "));
        assertTrue(VmeTargetVmNameRules.isSupported("..."));
        for (String bad : new String[] {null, "  ", ".", "..", "a/b", "a\\b", "a\"b", "a`b", "a$b", "a\tb"}) {
            assertFalse(VmeTargetVmNameRules.isSupported(bad), String.valueOf(bad));
        }
    }
}
