package com.company.product.services.directconnect.active.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CreateActiveDirectConnectTransporterPackageRequest;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.CreateActiveDirectConnectTransporterPackageOperation;

/**
 * Active direct connect through the router: without a licence that allows calls to the director, its jobs are refused.
 */
class ActiveDirectConnectFacadeJobTest {

    @Test
    void directConnectIsRefusedWithoutALicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "ActiveDirectConnectManagement", "getListeningPort", "null").contains("This action is not allowed by the current license"));
        String answer = call(session, "ActiveDirectConnectManagement", "prepareDownload",
            "[{\"userId\":1,\"ipAddress\":\"director.local\",\"port\":4443,\"enable\":true},false]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
    }

    @Test
    void installerDownloadEndsInItsOwnErrorWithoutTheUpdateServer() throws Exception {
        TransporterService transporterService = RunningProduct.context().getBean(TransporterService.class);
        TransporterServiceException error = assertThrows(TransporterServiceException.class, () -> new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) transporterService.prepareActiveDirectConnectInstallerForDownload(new PrepareActiveDirectConnectInstallerForDownloadRequest()
                    .setIpAddress("director.local").setPort(4443).setWindowsOs(true).setUserId(1L));
            }
        }.runAsMasterSystem());
        assertTrue(String.valueOf(error.getMessage()).contains("The transporter package download link is not accessible"), error.toString());
    }

    @Test
    void linuxInstallerGetsItsSettingsInPlace() throws Exception {
        // The settings come on the second read, after a non-ASCII comment, the port before the enable flag.
        String header = "#!/bin/sh\n# " + "-".repeat(4100) + "\n# Installateur du transporteur \u2014 caf\u00e9\n";
        File installer = File.createTempFile("installer", ".sh");
        installer.deleteOnExit();
        Files.writeString(installer.toPath(), header + "PORT=%DC_DIRECTOR_PORT%\nENABLE=%ENABLE%\nHOST=%" + "#".repeat(253)
            + "%\nPASSWORD=%" + "#".repeat(64) + "%\nTENANT=%" + "#".repeat(36) + "%\nFINGERPRINT=%" + "#".repeat(96) + "%\nexit 0\n");
        RunningProduct.context().getBean(CreateActiveDirectConnectTransporterPackageOperation.class).patchLinuxInstallerFile(
            new CreateActiveDirectConnectTransporterPackageRequest().setFile(installer).setIpAddress("director.local").setPort(4443)
                .setActiveDcAppPassword("secret").setTenantUuid("t1").setFingerprint("AB:CD"));
        assertEquals(header + "PORT=" + pad("4443", 18) + "\nENABLE=" + pad("true", 8) + "\nHOST=" + pad("director.local", 255)
            + "\nPASSWORD=" + pad("'secret'", 66) + "\nTENANT=" + pad("t1", 38) + "\nFINGERPRINT=" + pad("AB:CD", 98) + "\nexit 0\n",
            Files.readString(installer.toPath(), StandardCharsets.UTF_8));
    }

    private static String pad(String value, int length) {
        return String.format("%-" + length + "s", value);
    }
}
