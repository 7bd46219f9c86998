package com.company.product.services.directconnect.active.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;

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
}
